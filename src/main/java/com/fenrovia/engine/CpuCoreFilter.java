package com.fenrovia.engine;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the per-core entries of /sys/devices/system/cpu/ (cpu0, cpu1, ...), so the count of
 * accepted files is the number of cores. Entries such as cpufreq or cpuidle do not match.
 */
class CpuCoreFilter implements FileFilter {
    final LocatorHandler owner;

    CpuCoreFilter(LocatorHandler owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File file) {
        // matches needs the whole name to fit, so "cpu" alone or "cpu0a" is rejected.
        return file.getName().matches("cpu[0-9]+");
    }
}
