/*
 * Runs MacroFrame.main and checks that it shows an empty frame titled "TEST", which a
 * window-closing event then disposes.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import org.junit.jupiter.api.Test;

/** MacroFrame.main opens an empty "TEST" frame, which closing disposes. */
class MacroFrameTest {

    @Test
    void mainOpensAnEmptyTestFrame() {
        MacroFrame.main(new String[0]);
        Frame test = null;
        // Frame.getFrames also lists frames left from earlier tests, so only a MacroFrame that is
        // showing counts.
        for (Frame f : Frame.getFrames()) if (f instanceof MacroFrame && f.isShowing()) test = f;
        assertTrue(test != null && "TEST".equals(test.getTitle()) && test.getComponentCount() == 0);
        test.dispatchEvent(new WindowEvent(test, WindowEvent.WINDOW_CLOSING));
        // Only a disposed frame stops being displayable; a frame that is merely hidden stays
        // displayable.
        assertFalse(test.isDisplayable());
    }
}
