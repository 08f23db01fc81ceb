/*
 * Sends mouse events as absolute positions in remote-screen coordinates, dividing each local
 * coordinate by the current content scale. With no delay set, each write goes out at once. With a
 * delay, movement without a button change is held in the last-position fields, and a GenericTimer
 * calling actionPerformed flushes only the newest one per tick. The writers and the timer flush
 * share the lock on this handler.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class MouseHandlerAbsolute extends MouseHandler
{   
    ContentScalingInfo scinfo;
    int delay = 0; //0=no delay
    
    boolean eventSinceWrite = false; //true if there was pointer event since last write      
    int lastPoinerMask = 0;
    int lastX = 0, lastY = 0;
    
    
    public MouseHandlerAbsolute(Component comp, ContentScalingInfo scinfo) {
        super(comp);
        this.scinfo = scinfo;
        this.setTimerDelay(this.delay);
    }
    
    protected void processMouseEvent(MouseEvent e) {
       
        int id = e.getID();
       
        // With a scale of 0.5, a local x of 100 becomes remote x 200; the cast drops any fraction.
        Point pt = new Point((int) (e.getX() / this.scinfo.getScale().getX()),(int) (e.getY() / this.scinfo.getScale().getY()));
       
        switch (id) {
            case MouseEvent.MOUSE_PRESSED:
                this.comp.requestFocus();
                this.pointerMask = this.getPointerMask(e);
                this.writePointerEvent(pt);
            break;
            case MouseEvent.MOUSE_RELEASED:
                // The mask is cleared before writing, so the release reaches the remote side with
                // no buttons held.
                this.clearPointerMask();
                this.writePointerEvent(pt);
            break;
            case MouseEvent.MOUSE_CLICKED:
            break;
            case MouseEvent.MOUSE_MOVED:
            case MouseEvent.MOUSE_DRAGGED:
                this.writePointerEvent(pt);
            break;
            case MouseEvent.MOUSE_ENTERED:
            case MouseEvent.MOUSE_EXITED:
                this.clearPointerMask();               
            break;
        }
        this.oldPos.x = e.getX();
        this.oldPos.y = e.getY();
    }

    private synchronized void writePointerEvent(Point pt) {
        // A button change always goes out at once, even with a delay, so presses and releases are
        // never merged. For example, with a delay of 40, several moves within one tick send only
        // the last position, but a press among them is written immediately with its own position.
        if (this.delay == 0 || this.pointerMask != this.lastPoinerMask) {
            this.eventSinceWrite = false;
            this.lastPoinerMask = this.pointerMask;
            try {
                this.proto.writePointerEvent(false, (int) pt.getX(), (int) pt.getY(), 0, pointerMask);
            }
            catch (IOException ex) {
                System.out.println("Could not write MouseEvent: "+ex.getMessage());
            }
        } else {
            //will be written by timer
            this.lastPoinerMask = this.pointerMask;
            this.lastX = (int) pt.getX();
            this.lastY = (int)  pt.getY();
            this.eventSinceWrite = true;
        }
    }
        
    private synchronized void writeLastPointerEventIfNecessary() {
        if (this.eventSinceWrite) {
            this.eventSinceWrite= false;
             try {
                this.proto.writePointerEvent(false, this.lastX, this.lastY, 0, this.lastPoinerMask);
             } catch (IOException ex) {
                System.out.println("Could not write MouseEvent: "+ex.getMessage());
             }
        }
    }
 
    
    public void actionPerformed(ActionEvent e) {
        this.writeLastPointerEventIfNecessary();
    }
    
    public boolean needMouseHandling() {
        return true;
    }    
    
    public void handleMouseSyncKey() {
        try {
            this.proto.writeMouseSyncEvent((byte) 2); //single mouse
        } catch (Exception e) {
            LoggerMediator.DEFAULT_STREAM.println(e);
        }
    }
     public int getPointerMask() {
        return pointerMask;
    }
    
    public void setTimerDelay(int delay) {
        LoggerMediator.DEFAULT_STREAM.println("New delay: "+delay);
        this.delay = delay;
        
        if (this.timer != null)
            if (this.timer.isRunning())
                this.timer.stop();
         // Switching to no delay flushes any held position, so it is not lost once the timer has
         // stopped.
         if (delay == 0) {
             this.writeLastPointerEventIfNecessary(); 
         }
        else {
            // Creating the timer needs comp to be an IRCCanvas because of the cast.
            if (this.timer == null)
                this.timer = new GenericTimer(delay,this,((IRCCanvas) comp).getServerConsoleComponent());
            else {
                this.timer.setDelay(delay);
                this.timer.setRepeats(true);
            }
            this.timer.start();
        }
    }
}
