/*
 * Counting semaphore: get waits on this object's monitor until the count is positive, then
 * decrements it; post increments and wakes one waiter.
 */
package nn.pp.rc;

public class Semaphore
{
   private int value;

   public Semaphore(int value) { this.value = value; }

   public synchronized void get()
   {
      while (value < 1)
         try { wait(); }
         catch ( InterruptedException e ) { LoggerMediator.DEFAULT_STREAM.println(e); }
      value--;
   }

   public synchronized void post()
   {
      value++;
      notify();
   }
}
