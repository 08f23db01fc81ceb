package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nn.pp.rc.ForensicPanel;
import nn.pp.rc.RecordedSessionInfo;
import nn.pp.rc.SasEvent;
import nn.pp.rc.SpEvent;
import nn.pp.rc.T;

/**
 * The forensic console. It lists the SAS events the device reports (logins, KVM sessions,
 * keyboard and mouse input), shows the information of a recorded session, and for a session
 * replay offers play, pause, stop, speed and seek, which go to the device through the
 * RCHandler. ServerConsoleFrame loads it by name and places it below the console.
 */
public class SasForensicPanel extends ForensicPanel
	implements ActionListener, ItemListener, AdjustmentListener
{
	/** replay speeds offered, in percent */
	private static final String[] SPEEDS = { "25", "50", "100", "200" };

	/** number of events the list keeps */
	private static final int MAX_EVENTS = 500;

	private String kbdLayout;
	private Locale kbdMapping;

	/** the connection flags handed to init */
	private boolean sas, localOnly, noKbd, replay;

	/** bounds of the recorded session, null until the device sends them */
	private Date start, end;

	private String screenText = "";
	private String recordText = "";

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private Label modeLabel;
	private Label infoLabel;
	private List events;
	private Panel player;
	private Button playButton, pauseButton, stopButton;
	private Choice speedChoice;
	private Scrollbar position;
	private Label timeLabel;
	private Label stateLabel;

	/**
	 * @param codeBase the applet's code base (null for the application)
	 * @param kbdLayout the keyboard layout of the console, e.g. "pc104"
	 * @param kbdMapping the soft keyboard mapping of the console
	 */
	public SasForensicPanel(URL codeBase, String kbdLayout, Locale kbdMapping)
	{
		super(codeBase);
		this.kbdLayout = kbdLayout;
		this.kbdMapping = kbdMapping;

		setLayout(new BorderLayout());

		Panel top = new Panel(new BorderLayout());
		modeLabel = new Label("");
		infoLabel = new Label("");
		top.add(modeLabel, BorderLayout.NORTH);
		top.add(infoLabel, BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);

		events = new List(6);
		add(events, BorderLayout.CENTER);

		player = new Panel(new BorderLayout());
		Panel buttons = new Panel(new FlowLayout(FlowLayout.LEFT));
		playButton = new Button(T.__("Play"));
		pauseButton = new Button(T.__("Pause"));
		stopButton = new Button(T.__("Stop"));
		speedChoice = new Choice();
		for (int i = 0; i < SPEEDS.length; i++)
			speedChoice.add(SPEEDS[i] + "%");
		speedChoice.select("100%");
		playButton.addActionListener(this);
		pauseButton.addActionListener(this);
		stopButton.addActionListener(this);
		speedChoice.addItemListener(this);
		buttons.add(playButton);
		buttons.add(pauseButton);
		buttons.add(stopButton);
		buttons.add(new Label(T.__("Speed:")));
		buttons.add(speedChoice);
		stateLabel = new Label(T.__("Stopped"));
		buttons.add(stateLabel);
		timeLabel = new Label("", Label.RIGHT);
		position = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 1);
		position.addAdjustmentListener(this);
		player.add(buttons, BorderLayout.NORTH);
		player.add(position, BorderLayout.CENTER);
		player.add(timeLabel, BorderLayout.EAST);
		add(player, BorderLayout.SOUTH);
		player.setVisible(false);
	}

	/**
	 * Sets the kind of session from the connection flags the device granted.
	 * @param sas SAS events are reported (forensic console)
	 * @param localOnly only local SAS events are reported
	 * @param noKbd keyboard events are left out
	 * @param replay this is a replay of a recorded session
	 * @param kbdLayout the keyboard layout of the console
	 */
	public void init(boolean sas, boolean localOnly, boolean noKbd, boolean replay, String kbdLayout)
	{
		this.sas = sas;
		this.localOnly = localOnly;
		this.noKbd = noKbd;
		this.replay = replay;
		this.kbdLayout = kbdLayout;
		player.setVisible(replay);
		updateLabels();
	}

	public void handleSasEvent(SasEvent e)
	{
		String text = describe(e);

		if (text == null)
			return;

		if (events.getItemCount() >= MAX_EVENTS)
			events.remove(0);
		events.add(timeFormat.format(e.getTime()) + "  [" + e.session + "]  " + text);
		events.makeVisible(events.getItemCount() - 1);
	}

	public void handleSpEvent(SpEvent e)
	{
		switch (e.type) {
		case SpEvent.SessionTimes:
			start = e.sessionTimes.start;
			end = e.sessionTimes.end;
			position.setValues(0, 1, 0, seconds(end) + 1);
			showTime(start);
			break;
		case SpEvent.ReplayTime:
			if (start != null)
				position.setValue(seconds(e.replayTime.time));
			showTime(e.replayTime.time);
			break;
		case SpEvent.Played:
			stateLabel.setText(T.__("Playing"));
			break;
		case SpEvent.Paused:
			stateLabel.setText(T.__("Paused"));
			break;
		case SpEvent.Stopped:
			stateLabel.setText(T.__("Stopped"));
			break;
		}
	}

	public void setFramebufferFormat(int w, int h, int d)
	{
		screenText = MessageFormat.format(T.__("Screen {0}x{1}, {2} bit"),
			new Object[] { String.valueOf(w), String.valueOf(h), String.valueOf(d) });
		updateLabels();
	}

	public void setSessionInfo(RecordedSessionInfo inf)
	{
		recordText = MessageFormat.format(
			T.__("Recorded: {0} ({1}), colours {2}, keyboard {3}, JPEG {4} ({5}), zlib {6} ({7}), key frames every {8}"),
			new Object[] { inf.hostName, inf.hostAddress, inf.getColorDepth(), inf.getKeyboardMode(),
				inf.getUseJpeg(), inf.getJpegLevel(), inf.getUseZlib(), inf.getZlibLevel(),
				inf.getKeyframeInterval() });
		updateLabels();
	}

	public void newKbdMapping(Locale l)
	{
		kbdMapping = l;
		updateLabels();
	}

	public void newKbdLayout(String s)
	{
		kbdLayout = s;
		updateLabels();
	}

	/**
	 * Player buttons.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Object obj = evt.getSource();

		try {
			if (obj == playButton)
				rcHandler.sendPlay();
			else if (obj == pauseButton)
				rcHandler.sendPause();
			else if (obj == stopButton)
				rcHandler.sendStop();
		} catch (IOException e) {
			commandFailed(e);
		}
	}

	/**
	 * Speed choice.
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		String speed = speedChoice.getSelectedItem();

		try {
			rcHandler.sendSpeed(Integer.parseInt(speed.substring(0, speed.length() - 1)));
		} catch (IOException e) {
			commandFailed(e);
		}
	}

	/**
	 * The position bar: seconds from the start of the recorded session.
	 */
	public void adjustmentValueChanged(AdjustmentEvent evt)
	{
		if (start == null)
			return;

		try {
			rcHandler.sendSeek(new Date(start.getTime() + evt.getValue() * 1000L));
		} catch (IOException e) {
			commandFailed(e);
		}
	}

	private void commandFailed(IOException e)
	{
		stateLabel.setText(T.__("Replay command failed:") + " " + e.getMessage());
	}

	/**
	 * @return the seconds from the start of the recorded session to t
	 */
	private int seconds(Date t)
	{
		return (int) ((t.getTime() - start.getTime()) / 1000);
	}

	private void showTime(Date t)
	{
		if (start == null)
			timeLabel.setText(timeFormat.format(t));
		else
			timeLabel.setText(timeFormat.format(t) + "  " + clock(seconds(t)) + " / " + clock(seconds(end)));
		player.validate();
	}

	/**
	 * @return s seconds as m:ss
	 */
	private static String clock(int s)
	{
		return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
	}

	private void updateLabels()
	{
		String mode = replay ? T.__("Session replay") : T.__("Forensic console");

		if (sas)
			mode += ", " + T.__("SAS events");
		if (localOnly)
			mode += ", " + T.__("local events only");
		if (noKbd)
			mode += ", " + T.__("no keyboard");
		mode += " - " + T.__("Keyboard") + " " + kbdLayout + " " + kbdMapping;
		if (!screenText.equals(""))
			mode += " - " + screenText;

		modeLabel.setText(mode);
		infoLabel.setText(recordText);
	}

	/**
	 * @return the text of a SAS event, or null for one that is not shown
	 */
	private String describe(SasEvent e)
	{
		switch (e.type) {
		case SasEvent.ExistingSession:
			return MessageFormat.format(T.__("Session of {0} from {1}, logged in at {2}{3}"),
				new Object[] { e.exSession.user, e.exSession.ip, timeFormat.format(e.exSession.loginTime),
					e.exSession.self ? " " + T.__("(this console)") : "" });
		case SasEvent.ExistingKvmSession:
			return MessageFormat.format(T.__("KVM session {0} open since {1}{2}"),
				new Object[] { String.valueOf(e.exKvmSession.kvmSessionId),
					timeFormat.format(e.exKvmSession.loginTime),
					e.exKvmSession.exclusive ? ", " + T.__("exclusive") : "" });
		case SasEvent.UserLoginFailure:
			return MessageFormat.format(T.__("Login failed: {0} from {1}"),
				new Object[] { e.userInfo.user, e.userInfo.ip });
		case SasEvent.UserSessionOpened:
			return MessageFormat.format(T.__("Login: {0} from {1}"),
				new Object[] { e.newSession.user, e.newSession.ip });
		case SasEvent.UserSessionClosed:
			return T.__("Logout");
		case SasEvent.KvmSessionOpened:
			return kvmText(T.__("KVM session {0} opened"), e);
		case SasEvent.KvmSessionClosed:
			return kvmText(T.__("KVM session {0} closed"), e);
		case SasEvent.KvmExclusiveOn:
			return kvmText(T.__("KVM session {0}: exclusive access on"), e);
		case SasEvent.KvmExclusiveOff:
			return kvmText(T.__("KVM session {0}: exclusive access off"), e);
		case SasEvent.Input:
			return describeInput(e.inputEvent);
		case SasEvent.KvmSwitch:
			return MessageFormat.format(T.__("KVM switch: channel {0}, unit {1}, port {2}"),
				new Object[] { String.valueOf(e.kvmSwitchEvent.channel), String.valueOf(e.kvmSwitchEvent.unit),
					String.valueOf(e.kvmSwitchEvent.port) });
		case SasEvent.ResetSessions:
			return T.__("Sessions reset");
		default:
			return T.__("Unknown event");
		}
	}

	private String kvmText(String pattern, SasEvent e)
	{
		return MessageFormat.format(pattern, new Object[] { String.valueOf(e.causingKvmSession) });
	}

	/**
	 * @return the text of an input event, or null for a keyboard event when keyboard events are
	 * left out
	 */
	private String describeInput(SasEvent.SasInputEvent in)
	{
		if (in == null)
			return T.__("Unknown input");

		switch (in.type) {
		case SasEvent.InputKeyboard:
			if (noKbd)
				return null;
			return MessageFormat.format(T.__("Key {0}"), new Object[] { String.valueOf(in.keycode & 0xFF) });
		case SasEvent.InputPointer:
			return MessageFormat.format(T.__("Mouse at {0},{1}, buttons {2}{3}"),
				new Object[] { String.valueOf(in.x), String.valueOf(in.y), String.valueOf(in.buttonMask & 0xFF),
					wheel(in) });
		case SasEvent.InputPointerRelative:
			return MessageFormat.format(T.__("Mouse moved by {0},{1}, buttons {2}{3}"),
				new Object[] { String.valueOf(in.x), String.valueOf(in.y), String.valueOf(in.buttonMask & 0xFF),
					wheel(in) });
		case SasEvent.InputMouseSync:
			return MessageFormat.format(T.__("Mouse sync ({0})"), new Object[] { T.__(in.syncType) });
		default:
			return T.__("Unknown input");
		}
	}

	private static String wheel(SasEvent.SasInputEvent in)
	{
		return in.z == 0 ? "" : ", " + T.__("wheel") + " " + in.z;
	}
}
