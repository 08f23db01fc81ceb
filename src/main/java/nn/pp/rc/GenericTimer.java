package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

/**
 * An action delay timer with millisecond granularity.
 * The listener gets invoked after the time delay when the timer is enabled.
 */
public class GenericTimer implements Serializable
{

    /**
     * Create a timer with the specified delay and listener which is
     * invoked upon timer expiration.
     * The timer is initially repeatable.
     * @param delay initial delay
     * @param actionListener listener to be invoked upon timer expiration
     */
    public GenericTimer(int delay, ActionListener actionListener) {
	this(delay, actionListener, null);
    }

    /** 
     * Create a timer with the specified delay and listener which is
     * invoked upon timer expiration.
     * The timer is initially repeatable.
     * @param delay initial delay
     * @param actionListener listener which is invoked upon timer expiration
     * @param identifier the identifier which can additionally be used to later separate
     * the timer context from the action which may be handled with a global listener
     */
    public GenericTimer(int delay, ActionListener actionListener, Object identifier) {
	this.delay = delay;
	this.actionListener = actionListener;
	this.identifier = identifier;
    }
  
    /** 
     * Returns the shared timer queue.
     */
    TimerQueue timerQueue() {
	return TimerQueue.sharedInstance();
    }
  
    /**
     * Sets any delay in millisecond scale
     */
    public void setDelay(int delay) {
	if (delay < 0)
	    throw new IllegalArgumentException(T.__("Invalid delay:")+" " + delay);
	else {
	    this.delay = delay;
	}
    }

    /**
     * Returns the delay between event firings, in milliseconds between firings of an event.
     * @return the delay, in milliseconds, between firings of events
     * @see #setDelay
     */
    public int getDelay() {
	return delay;
    }

    /**
     * If repeats is false it tells that the timer only do the action once.
     */
    public void setRepeats(boolean flag) {
	repeats = flag;
	repeatsRequested = flag;
    }

    /**
     * If repeats is false it tells that the timer only do the action once.
     * @return wether the timer is repeatable
     */
    public boolean isRepeats() {
	return repeats;
    }

    /**
     * Returns true if the timer is running
     * @return true if the timer is active
     */
    public boolean isRunning() {
	return timerQueue().containsTimer(this);
    }

    /** 
     * Starts the timer; it first expires after the current delay.
     */
    public void start() {
	repeats = repeatsRequested;
	notify = true;
	timerQueue().addTimer(this, System.currentTimeMillis() + getDelay());
    }

    /** 
     * Stops the timer
     */
    public void stop() {
	timerQueue().removeTimer(this);
	repeats = false;
	notify = false;
    }

    synchronized void post() {
	if (notify) actionListener.actionPerformed(new ActionEvent(this, 0, ""));
    }

    int delay;
    boolean repeats = true;
    boolean repeatsRequested = true;
    protected ActionListener actionListener;
    long expirationTime;
    GenericTimer nextTimer;
    boolean running;
    boolean notify;
    Object identifier;
}
