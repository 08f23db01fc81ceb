package nn.pp.rc;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

/**
 * Mouse handler for java 1.4 used to handle
 * scroll wheel events.
 */
public class J14WheelHandler {
	private RCProto proto = null;
	
	/**
	 * Set RC proto.
	 */
	public void  setRCProto(RCProto proto) {
		this.proto = proto;
	}

	/**
	 * Processing mouse wheel events.
	 */
	public boolean processWheelEvent(MouseEvent evt, int btn) {

		// Returning false lets the caller treat the event as an ordinary mouse event.
		if (!(evt instanceof MouseWheelEvent)) {
			return false;
		}
		MouseWheelEvent wevt = (MouseWheelEvent)evt;

		// Send wheel events to the server
    		try {

        		// Sends the wheel rotation with the current button mask. setRCProto() must have
        		// been called first.
        		proto.writePointerEvent(false, 0, 0,
                                 wevt.getWheelRotation(), btn);

			// Consumed only after a successful send. An IO error is logged and the event is still
			// reported as handled.
			evt.consume();
    		} catch (IOException e) {
        		LoggerMediator.DEFAULT_STREAM.println(e);
		}
		return true;
	}
}
