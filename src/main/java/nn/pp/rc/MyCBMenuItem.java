/*
 * Checkbox menu item that carries an arbitrary object alongside its label and state.
 */
package nn.pp.rc;

import java.awt.CheckboxMenuItem;

class MyCBMenuItem extends CheckboxMenuItem {
        public Object item;
        
        public MyCBMenuItem(String s,Object item, boolean b){
            super(s,b);
            this.item = item;
        }
}
