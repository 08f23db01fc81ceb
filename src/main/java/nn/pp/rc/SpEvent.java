/*
 * Carries one player event: type says which public field is meaningful, sessionTimes for
 * SessionTimes, replayTime for ReplayTime, and neither for Played, Paused or Stopped.
 */
package nn.pp.rc;

import java.util.Date;

public class SpEvent {
    public final static int SessionTimes    = 1;
    public final static int ReplayTime     = 2;
    public final static int Played         = 3;
    public final static int Paused         = 4;
    public final static int Stopped        = 5;
    
    
    public int type;
    public SpSessionTimes sessionTimes;
    public SpReplayTime replayTime;
    
    /**
     * Type 0 matches none of the constants until a setter is called.
     */
    SpEvent() {
        this.type = 0;
    }
    
    /**
     * Maps player status 0, 1 and 2 to Played, Paused and Stopped; any other status leaves type at
     * its default of 0.
     */
    SpEvent(int playerStatus) {
        switch (playerStatus) {
            case 0:
                type = this.Played;
                break;
            case 1:
                type = this.Paused;
                break;
            case 2:
                type = this.Stopped;
                break;
        }
    }
            
    
    /**
     * The setters change type but do not clear a payload set by an earlier setter.
     */
    void setSessionTimes(Date start, Date end) {
        this.type = SpEvent.SessionTimes;
        this.sessionTimes = new SpSessionTimes(start, end);
    }
    
    void setReplayTime(Date time) {
        this.type = SpEvent.ReplayTime;
        this.replayTime = new SpReplayTime(time);
    }
    
    void played() {
        this.type = SpEvent.Played;
    }
    
    void paused() {
        this.type = SpEvent.Paused;
    }
    
    void stopped() {
        this.type = SpEvent.Stopped;
    }

    /**
     * A non-static inner class, so instances are created through an SpEvent.
     */
    public class SpSessionTimes { 
        public Date start;
        public Date end;
        
        public SpSessionTimes(Date st, Date en) {
            this.start = st;
            this.end = en;
        }
    }

    public class SpReplayTime { 
        public Date time;
        
        SpReplayTime(Date time) {
            this.time = time;
        }
    }

}
