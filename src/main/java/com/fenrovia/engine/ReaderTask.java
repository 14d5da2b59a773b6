/*
 * Background job that has loader parse ways from reader and then reports progress. A parse failure
 * is only printed, and markDone still runs. When loader.isComplete() is true, loader is marked
 * busy, its counters are reset and an empty Message goes to handler if one was given.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.io.InputStreamReader;

class ReaderTask implements Runnable {
   final FloorMap owner;
   final FloorMap loader;
   final InputStreamReader reader;
   final Handler handler;

   ReaderTask(FloorMap owner, FloorMap loader, InputStreamReader reader, Handler handler) {
      this.owner = owner;
      this.loader = loader;
      this.reader = reader;
      this.handler = handler;
   }

   public void run() {
      try {
    	  this.loader.readWays(this.reader);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.loader.markDone();
      if(this.loader.isComplete()) {
    	  this.loader.busy = true;
    	  this.loader.resetCounters();

         if(this.handler != null) {
            Message message = new Message();
            this.handler.sendMessage(message);
         }
      }

   }
}
