/*
 * Runs on the UI thread after a reload: it loads the fragment's function items into the search
 * panel, clears the panel, then marks it ready.
 */
package com.fenrovia.mymap;

class ProjectUiUpdate implements Runnable{
			final ProjectLoadTask task;
			ProjectUiUpdate(ProjectLoadTask loadTask){
				task = loadTask;
			}
			@Override
			public void run(){
				MainActivity.searchPanel.setInitialList(task.callback.fragment.buildFunctionItems(),3);
				MainActivity.searchPanel.clearPanel();
				MainActivity.searchPanel.ready = true;
			}
		}
