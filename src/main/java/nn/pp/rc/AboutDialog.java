package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

public class AboutDialog extends Dialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	private Panel infoPanel = null;
    
    private Label ClientLabel = null;
    
    private Label VersionLabel = null;
    
    private Label copyrightLabel = null;
    
    private Button okButton = null;
    
    Image img = null;
    
    private Panel logoPanel = null;
	
    /**
     * Console panel that supplies the code base for loading the logo and the profile that holds
     * the jar version.
     */
    protected ServerConsolePanelBase sc = null;
	
	/**
	 * sc must be assigned before initialize(), because building the panels loads the logo through
	 * sc.getCodeBase() and reads the version through sc.getProfile().
	 */
	public AboutDialog(Frame parent, ServerConsolePanelBase _sc) {
		super(parent);
		sc = _sc;
		this.setTitle(T.__("About Cydavik Virtual KVM Client"));
		initialize();
		this.setResizable(false);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	private void initialize() {
		this.setSize(440, 245);
		// getLogoPanel() is called for its side effect of creating logoPanel, so it has to run
		// before the field itself is added to the dialog.
		add(getInfoPanel(), BorderLayout.CENTER);
		getLogoPanel();
		add(logoPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Lazily builds the text column with GridBag rows 0, 1, 2 and 5; rows 3 and 4 hold nothing and
	 * take no space. The OK button gets 10 pixels above and 20 below, and weightx 1.0 lets the
	 * column spread across the dialog's width.
	 */
	private java.awt.Panel getInfoPanel() {
		if (infoPanel == null) {
			GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
			gridBagConstraints39.gridx = 0;
			gridBagConstraints39.insets = new Insets(10, 0, 20, 0);
			gridBagConstraints39.weightx = 1.0;
			gridBagConstraints39.gridy = 5;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 2;
			copyrightLabel = new Label();
			copyrightLabel.setText(T.__("Copyright (C) 2004-2008 Cydavik Computer, Inc. All rights reserved"));
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.gridy = 1;
			VersionLabel = new Label();
			VersionLabel.setText("Version " + parseVersion());
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints.gridy = 0;
			ClientLabel = new Label();
			ClientLabel.setText(T.__("Cydavik Virtual KVM Client"));
			infoPanel = new Panel();
			infoPanel.setLayout(new GridBagLayout());
			infoPanel.add(ClientLabel, gridBagConstraints);
			infoPanel.add(VersionLabel, gridBagConstraints2);
			infoPanel.add(copyrightLabel, gridBagConstraints3);
			infoPanel.add(getOkButton(), gridBagConstraints39);
		
		}
		return infoPanel;
	}
	
	private Button getOkButton() {
		if (okButton == null) {
			okButton = new Button();
			okButton.setLabel("OK ");
			okButton.addActionListener(this);
		}
		return okButton;
	}

    /**
     * MediaTracker.waitForID blocks until the image has loaded, so that MyPanel's size, which
     * comes from the image's width and height, is known before the first layout. A failure while
     * waiting is printed and the dialog carries on.
     */
    private void loadImage() {
        ImageLoader loader = new ImageLoader(sc.getCodeBase());
        img = loader.loadImage("nn/pp/rc/Cydavik_logo.gif");
        try {
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(img, 0);
            tracker.waitForID(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private Panel getLogoPanel() {
		if (logoPanel == null) {
			logoPanel = new MyPanel();
			logoPanel.setLayout(new FlowLayout());
			loadImage();
		}
		return logoPanel;
	}
    
    /**
     * Sizes itself to the logo plus a margin: width + 140 and height + 65, so a 100 x 40 image
     * gives a 240 x 105 panel. The image is drawn at (140, 30). getBounds keeps the real position
     * but reports this computed size, and update() paints without clearing the background first.
     */
    class MyPanel extends Panel {

        public Dimension getSize() {
            int w = img.getWidth(null);
            int h = img.getHeight(null);
            return new Dimension(w + 140, h + 65);
        }

        public Rectangle getBounds() {
            return new Rectangle(super.getBounds().x, super.getBounds().y,
                    this.getSize().width, this.getSize().height);
        }

        public Dimension getMaximumSize() {
            return this.getSize();
        }

        public Dimension getPreferredSize() {
            return this.getSize();
        }

        public void paint(Graphics g) {
            super.paint(g);
            if (img != null) {
                g.drawImage(img, 140, 30, this);
            }
        }

        public void update(Graphics g) {
            paint(g);
        }
    }

    /**
     * Only the OK button is registered with this listener, and it closes the dialog.
     */
    public void actionPerformed(ActionEvent arg0) {
        if (arg0.getSource() == okButton) {
            this.dispose();
        }

    }
    
	public String parseVersion() {
		int count = 0;
		String version = "";
        String jarversion = sc.getProfile().jarVersion;
		LoggerMediator.logDebug("Jar Version Read from Profile :" + jarversion);
        if ("".equals(jarversion) || jarversion.lastIndexOf('.') == -1) {
            return "Unknown";
        }
		StringTokenizer st = new StringTokenizer(jarversion, ".");
		while (st.hasMoreTokens()) {
			String element = st.nextToken();
			count++;
			if (count == 4) {
				jarversion = jarversion.replaceAll(element,convert(element));
				return jarversion;
			}
		}
        
		return jarversion;
	}
	
	/**
	 * Matches a release-stage name without regard to case and returns its digit string; any other
	 * text is returned as it is, so "7" stays "7".
	 */
	public String convert(String element) {
		String newelement = "";
		if(element.toLowerCase().equals("alpha"))
			newelement = "1";
		else if(element.toLowerCase().equals("beta"))
			newelement = "2";
		else if(element.toLowerCase().equals("controlled introduction"))
			newelement = "3";
		else if(element.toLowerCase().equals("unused"))
			newelement = "4";
		else if(element.toLowerCase().equals("ga"))
			newelement = "5";
		else 
			newelement = element;
		return newelement;
	}
	
}
