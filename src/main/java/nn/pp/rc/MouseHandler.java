/*
 * Base class that turns AWT mouse events on a component into pointer messages written through an
 * RCProto. Events enter at handleMouseEvent, where a wheel helper may consume them before the
 * subclass's processMouseEvent sees them; that helper exists only on a Java 1.4 runtime.
 * Subclasses share the button mask in pointerMask, the last local position in oldPos and an
 * optional timer. setRCProto must be called before any event is written.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public abstract class MouseHandler implements ActionListener 
{
    protected Point oldPos = new Point(0, 0);
    protected RCProto proto = null;
    protected Component comp;
    
    private J14WheelHandler whandler = null;
    protected int pointerMask = 0;
    private J14MouseBtnMaskHandler j14_mbtn_handler = null;
    private boolean noMessage = true;

    GenericTimer timer = null;
    
    public abstract boolean needMouseHandling();
    public abstract void handleMouseSyncKey();
    public abstract void setTimerDelay(int delay);
    public abstract int getPointerMask();
    protected abstract void processMouseEvent(MouseEvent e); //perform logic 
    
    public MouseHandler(Component comp){
	    this.comp = comp;
        if (JVMVersionInfo.getJVMVersionInfo().isJava14()) {
            this.whandler = new J14WheelHandler();
            this.j14_mbtn_handler = new J14MouseBtnMaskHandler();
        }
    }
    public void setRCProto(RCProto proto) {
    	this.proto = proto;
        if (this.whandler != null)
            this.whandler.setRCProto(proto);
    }
    
    public void clearPointerMask() {
       pointerMask = 0; 
    }

    /**
     * Derives the mask from the event. If the 1.4 helper exists, it updates the mask from its
     * current value. Otherwise only one button is reported, checked in the order left, right,
     * middle and mapped to 1, 4 and 2. A press sets the mask to that value, a release sets it to
     * 0, and any other event leaves it unchanged. The event must be a MouseEvent, or the cast
     * fails.
     */
    public int getPointerMask(AWTEvent e) { 
        final MouseEvent me = (MouseEvent) e;

        if (this.j14_mbtn_handler != null) {
            //Java 1.4.+ only
            pointerMask = this.j14_mbtn_handler.processMouseBtnEvent(me,pointerMask);
        }
        else 
        {
            int modmask = me.getModifiers();
            int pressedMask = 0;
            if ((modmask & MouseEvent.BUTTON1_MASK) != 0) {   
            	pressedMask = 1;
            } else  if ((modmask & MouseEvent.BUTTON3_MASK) != 0) {   
            	pressedMask = 4;
            } else  if ((modmask & MouseEvent.BUTTON2_MASK) != 0) {   
            	pressedMask = 2;
            }

            if (me.getID() == MouseEvent.MOUSE_PRESSED) {
                pointerMask = pressedMask; 
            } else  if (me.getID() == MouseEvent.MOUSE_RELEASED) {
                pointerMask = 0; 
            }
        }
        return pointerMask;
    }


	public void handleMouseEvent(MouseEvent e) {
        if (this.whandler == null || !this.whandler.processWheelEvent(e, this.getPointerMask()))
            processMouseEvent(e);
    }
	
	public void setNoMessage(boolean b) {
	    this.noMessage = b;
	}

	public boolean isNoMessage() {
	    return this.noMessage;
	}

    public Point getOldPos() {
        return this.oldPos;
    }

    
    public void stopTimer() {
        if (timer != null) {
            if (timer.isRunning())
                timer.stop();
        }
    }

}
