/*
 * Base for a background thread that repeatedly calls doWork, waiting on its own monitor while
 * paused or while canRun is false, until interrupted; it then calls onFinish once. Subclasses
 * supply the name, priority and work. Code that changes what canRun depends on must notify on this
 * object to wake the loop.
 */
package com.fenrovia.engine;

public abstract class PriorityWorker extends Thread
{
  private boolean wasPaused;
  private boolean paused;

  protected abstract boolean canRun();

  protected abstract void doWork()
    throws InterruptedException;

  protected abstract ThreadPriority getPriorityLevel();

  protected abstract String getThreadName();

  public void interrupt()
  {
    synchronized (this)
    {
      super.interrupt();
      return;
    }
  }

  protected void onFinish()
  {
  }

  public final void run()
  {
    setName(getThreadName());
    setPriority(getPriorityLevel().value);
    while (!isInterrupted())
    {
      synchronized (this)
      {
        // wait while paused or while there is nothing to do
        while (!isInterrupted() && (this.paused || !canRun()))
        {
          try
          {
            if (this.paused)
              this.wasPaused = true;
            wait();
          }
          catch (InterruptedException e)
          {
            // Catching InterruptedException clears the flag, so re-interrupting restores it for
            // the loop conditions to see and exit.
            interrupt();
          }
        }
      }
      if (isInterrupted())
        break;
      try
      {
        doWork();
      }
      catch (InterruptedException e)
      {
        interrupt();
      }
    }
    onFinish();
  }
}
