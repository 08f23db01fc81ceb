/*
 * Sends mouse movement as relative deltas while the local pointer is captured in the component's
 * viewport. Capture starts on a button release, or on any event when captureRightAway is set. The
 * cursor is then hidden, and a shared Robot keeps moving the pointer back to the viewport centre,
 * so each move is measured from there. Deltas add up in dx and dy under mousemtx and are flushed
 * by a 50 ms GenericTimer; handleMouseSyncKey or leaving the component ends capture.
 */
package nn.pp.rc;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;

public class MouseHandlerRelative extends MouseHandler
{   
    
    /**
     * Static, so one Robot is created for all instances and then reused.
     */
    private static Robot robot = null;
    private Object mousemtx = new Object();
    
    private int dx;
    private int dy;
    private int oldPointerMask = 0;
   
    private boolean handleMouse = false;
    private CustomCursor cursors;
    private PrintStream logger;
    private String synckey;
    private boolean toldUser = false;
     
    ContentScalingInfo scinfo;
    private boolean captureRightAway = false;
    
    public MouseHandlerRelative(Component comp, ContentScalingInfo scinfo, CustomCursor cursors, PrintStream logger, String synckey) throws AWTException, SecurityException {
        super(comp);
        this.cursors = cursors;
        this.logger = logger;
        this.synckey = synckey;
        this.scinfo = scinfo;
        if (robot == null) robot = new Robot();
        this.timer = new GenericTimer(50,this,((IRCCanvas) comp).getServerConsoleComponent());
        this.timer.start();
    }
    
    
    protected void processMouseEvent(MouseEvent e) {
        int id = e.getID();
        Dimension dim =  this.comp.getSize();
        
        if(this.comp instanceof IRCCanvas)
             dim = ((IRCCanvas) this.comp).getViewportSize();
        
        int xhalf = dim.width/2;
        int yhalf = dim.height/2;    
        Point compScreen = this.comp.getLocationOnScreen(); 
        int xhalfAbs = (int) compScreen.getX() + xhalf;
        int yhalfAbs = (int) compScreen.getY() + yhalf;
        // Until capture starts, each event is dropped and the hint is printed only once. The
        // release that starts capture is not forwarded either.
        if (!this.handleMouse) {
            if (id == MouseEvent.MOUSE_RELEASED || this.captureRightAway) {
                this.handleMouse = true;
                this.comp.setCursor(this. cursors.getCursor("Transparent").cursor);
                if (this.isNoMessage()) this.logger.println(MessageFormat.format(T.__("Single mouse mode entered, press {0} to leave"),this.synckey==null?"":this.synckey));
                robot.mouseMove(xhalfAbs,yhalfAbs);
            } else
                if (!this.toldUser) {
                    if (this.isNoMessage()) this.logger.println(T.__("Single mouse mode (click into screen to start)"));
                    this.toldUser = true;
                }
            
            return; //we are not in the single mouse (offscreen) mode
        }
               
        switch (id) {
            // Falls through to the release case. Pending motion is flushed first so it arrives
            // before the button change, then a zero-motion event carries the new mask.
            case MouseEvent.MOUSE_PRESSED:
                this.comp.requestFocus();
            case MouseEvent.MOUSE_RELEASED:
                this.writeMouseRelative(); //cannot wait with remaining movement
                this.oldPointerMask = this.getPointerMask(e);
                try {
                    this.proto.writePointerEvent(true,0, 0, 0, this.oldPointerMask);
                }
                catch (IOException ex) {
                    System.out.println("Could not write relative MouseEvent: "+ex.getMessage());
                }
            break;
            case MouseEvent.MOUSE_CLICKED:
            break;
            case MouseEvent.MOUSE_MOVED:
            case MouseEvent.MOUSE_DRAGGED:
               Point2D scaleFactor = this.scinfo.getScale();
               Point pt = new Point((int) (e.getX() / scaleFactor.getX()),(int) (e.getY() / scaleFactor.getY()));
               Point ptOldPos = new Point((int) (this.oldPos.getX() / scaleFactor.getX()),(int) (this.oldPos.getY() / scaleFactor.getY()));  
               // Events at exactly the centre, such as the one that follows the Robot move, add no
               // motion but still reset oldPos. Example at scale 1 with centre (400,300): a move
               // to (410,295) from oldPos (400,300) adds 10 to dx and -5 to dy, then the pointer
               // is moved back.
               if (e.getX() != xhalf || e.getY() != yhalf) { 
                   
                   synchronized(this.mousemtx) {
                      dx += pt.getX() - ptOldPos.getX();
                      dy += pt.getY() - ptOldPos.getY(); 
                   }
                    robot.mouseMove(xhalfAbs,yhalfAbs);
                }
                this.oldPos.setLocation(e.getPoint());
            break;
            case MouseEvent.MOUSE_ENTERED:
                this.clearPointerMask();
            break;
            // Leaving the component ends capture and restores the cursor.
            case MouseEvent.MOUSE_EXITED:
                this.handleMouseSyncKey();
            break;
            case MouseEvent.MOUSE_WHEEL:
            break;
        }
    } 

    /**
     * Does nothing; the flush interval stays at the 50 ms set in the constructor.
     */
    public void setTimerDelay(int delay) {
        
    }
    
    public void actionPerformed(ActionEvent e) {
        this.writeMouseRelative();
    }
    
    private void writeMouseRelative() {
        synchronized(this.mousemtx) {
            // Nothing is written while there is no motion or no protocol yet. After a write
            // attempt the sums are reset even if it failed, so that motion is dropped.
            if ((dx != 0 || dy != 0) && this.proto != null) {
                try {
                    this.proto.writePointerEvent(true,dx, dy, 0, this.oldPointerMask);
                }
                catch (IOException ex) {
                    System.out.println("Could not write relative MouseEvent: "+ex.getMessage());
                }
                dy = 0;
                dx = 0;
            }
        }
    }
    
    public boolean needMouseHandling() {
        return false;
    }    
    
    public void handleMouseSyncKey() {
        this.handleMouse = false;
        this.comp.setCursor(this.cursors.getCurrentCursor().cursor);
        if (this.isNoMessage()) this.logger.println(T.__("Single mouse mode left, click to control mouse again"));
    }
    
    /**
     * Reports the mask last sent, which the base class passes to the wheel helper.
     */
    public int getPointerMask() {
        return oldPointerMask;
    }
    public boolean isCaptureRightAway()
    {
        return this.captureRightAway;
    }

    public void setCaptureRightAway(boolean captureRightAway)
    {
        this.captureRightAway = captureRightAway;
    }
}
