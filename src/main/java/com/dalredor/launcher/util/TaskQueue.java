/*
 * A first-in, first-out queue of Runnables; drain runs and removes them in the order they were
 * added until the queue is empty.
 */
package com.dalredor.launcher.util;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue {

  private Queue<Runnable> tasks = new LinkedList<>();

  public boolean enqueue(Runnable task) {
    return tasks.offer(task);
  }

  public void drain() {
    Runnable task;
    do {
      // The loop polls until the queue is empty, so tasks enqueued by a running task are also run
      // during this same drain.
      task = tasks.poll();
      if (task != null)
        task.run();
    } while (task != null);
  }
}
