/*
 * Holds one decoded event record. The constructor maps the raw type code to the class constants
 * and stores the time, session and length. One setter then fills the inner payload object that
 * fits that type. equals compares type, time and session, then only the payload that belongs to
 * that type, and hashCode uses the time alone, so equal events hash alike. getTime prefers a
 * session payload's login time over the event time.
 */
package nn.pp.rc;

import java.util.Date;

public class SasEvent
{
	 /**
	  * Event type constants; getEventType maps the raw codes 1 to 12 onto these and any other code
	  * onto -1.
	  */
	 public final static int ExistingSession=1,
							 ExistingKvmSession=2,
							 UserLoginFailure=3,
							 UserSessionOpened=4,
							 UserSessionClosed=5,
							 KvmSessionOpened=6,
							 KvmSessionClosed=7,
							 KvmExclusiveOn=8,
							 KvmExclusiveOff=9,
							 Input=10,
							 KvmSwitch=11,
							 ResetSessions=12;

	 /**
	  * Input subtypes stored in SasInputEvent.type; getInputType yields 0 for a code it does not
	  * list.
	  */
	 public final static int InputPointer=1,
							 InputPointerRelative=2,
							 InputMouseSync=3,
							 InputKeyboard=4;
	/**
	 * One of the event constants above, or -1 when the raw code was outside 1 to 12; the raw code
	 * itself is not kept.
	 */
	public int								type;
	public Date								time;
	public long								session;
	public int								len;
	public SasInputEvent					inputEvent;
	public SasExistingSession				exSession;
	public SasExistingKvmSession			exKvmSession;
	public SasNewSession					newSession;
	public SasNewKvmSession					newKvmSession;
	public SasUserInfo						userInfo;
	public SasKvmSwitchEvent				kvmSwitchEvent;
	/**
	 * Stays 0 until setCausingKvmSession is called; equals compares it only for KvmSessionOpened,
	 * KvmSessionClosed, the two exclusive events and Input.
	 */
	public long								causingKvmSession;


	/**
	 * The payload classes are inner (non-static) classes, so they are created through the setters
	 * of an owning SasEvent; each constructor fills only its own fields and leaves the rest at 0
	 * or null.
	 */
	public class SasInputEvent
	{
		public int 			type;
		public int			buttonMask,x,y,z;
		public int 			keycode;
		public String		syncType;

		// maps the RFB message code of the input event to the input type
		int getInputType(int et)
		{
			// For example 147 gives InputPointerRelative, while an unlisted code such as 6 gives
			// 0.
			switch ( et )
			{
				case 5:
					return InputPointer;
				case 147:
					return InputPointerRelative;
				case 134:
					return InputMouseSync;
				case 4:
					return InputKeyboard;
				default:
					return 0;
			}
		}

		/**
		 * The pointer form leaves keycode at 0 and syncType null, so equals never reads those for
		 * pointer events.
		 */
		SasInputEvent(int et,int buttonMask,int x,int y,int z)
		{
			this.type=getInputType(et);
			this.buttonMask=buttonMask;
			this.x=x;
			this.y=y;
			this.z=z;
		}
		SasInputEvent(int et,int keycode)
		{
			this.type=getInputType(et);
			this.keycode=keycode;
		}
		SasInputEvent(int et,String syncType)
		{
			this.type=getInputType(et);
			this.syncType=syncType;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof SasInputEvent))
				return false;
			SasInputEvent inputEvent=(SasInputEvent)obj;
			if (this.type!=inputEvent.type)
				return false;
			// Only the fields the subtype's constructor fills are compared; two keyboard events
			// with keycode 30 are equal whatever their x and y.
			switch (this.type)
			{
				case InputPointer:
				case InputPointerRelative:
					return (this.buttonMask==inputEvent.buttonMask &&
								this.x==inputEvent.x &&
								this.y==inputEvent.y &&
								this.z==inputEvent.z);
				case InputKeyboard:
					return (this.keycode==inputEvent.keycode);
				case InputMouseSync:
					// Two null sync types count as equal, and exactly one null counts as unequal.
					if (this.syncType==null && inputEvent.syncType==null)
						return true;
					else if (this.syncType!=null && inputEvent.syncType!=null)
						return this.syncType.equals(inputEvent.syncType);
					else
						return false;
			}
			// Reached when both subtypes are 0 (unmapped code), so such input events are always
			// equal here.
			return true;
		}
	}

	public class SasExistingSession
	{
		public boolean	self;
		public String	user;
		public String 	ip;
		public Date		loginTime;

		SasExistingSession(boolean self,String user,String ip,Date loginTime)
		{
			this.self=self;
			this.user=user;
			this.ip=ip;
			this.loginTime=loginTime;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof SasExistingSession))
				return false;
			SasExistingSession exSession=(SasExistingSession)obj;
			return (this.self==exSession.self &&
						this.user.equals(exSession.user) &&
						this.ip.equals(exSession.ip) &&
						this.loginTime.equals(exSession.loginTime));
		}
	}

	public class SasExistingKvmSession
	{
		public boolean	exclusive;
		public long		kvmSessionId;
		public Date		loginTime;

		SasExistingKvmSession(long kvmSessionId,boolean exclusive,Date loginTime)
		{
			this.exclusive=exclusive;
			this.kvmSessionId=kvmSessionId;
			this.loginTime=loginTime;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof SasExistingKvmSession))
				return false;
			SasExistingKvmSession exSession=(SasExistingKvmSession)obj;
			return (this.exclusive==exSession.exclusive &&
						this.kvmSessionId==exSession.kvmSessionId &&
						this.loginTime.equals(exSession.loginTime));
		}
	}

	public class SasNewSession
	{
		public String	user;
		public String 	ip;
		public Date		loginTime;

		SasNewSession(String user,String ip,Date loginTime)
		{
			this.user=user;
			this.ip=ip;
			this.loginTime=loginTime;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof SasNewSession))
				return false;
			SasNewSession newSession=(SasNewSession)obj;
			return (this.user.equals(newSession.user) &&
						this.ip.equals(newSession.ip) &&
						this.loginTime.equals(newSession.loginTime));
		}
	}

	public class SasNewKvmSession
	{
		public Date		loginTime;

		SasNewKvmSession(Date loginTime)
		{
			this.loginTime=loginTime;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof SasNewKvmSession))
				return false;
			SasNewKvmSession newSession=(SasNewKvmSession)obj;
			return loginTime.equals(newSession.loginTime);
		}
	}

	public class SasUserInfo
	{
		public String	user;
		public String 	ip;

		SasUserInfo(String user,String ip)
		{
			this.user=user;
			this.ip=ip;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof SasUserInfo))
				return false;
			SasUserInfo uInfo=(SasUserInfo)obj;
			return (this.user.equals(uInfo.user) && this.ip.equals(uInfo.ip));
		}
	}

	public class SasKvmSwitchEvent
	{
		public int channel,unit,port;

		SasKvmSwitchEvent(int channel,int unit,int port)
		{
			this.channel=channel;
			this.unit=unit;
			this.port=port;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof SasKvmSwitchEvent))
				return false;
			SasKvmSwitchEvent kvmSwitchEvent=(SasKvmSwitchEvent)obj;
			return (this.channel==kvmSwitchEvent.channel && this.unit==kvmSwitchEvent.unit && this.port==kvmSwitchEvent.port);
		}
	}

	/**
	 * Returns the type of a received event.
	 * @param t - SAS RFB event.
	 */
	private int getEventType(int t)
	{
		// The codes map one to one today, but the switch still rejects anything outside 1 to 12;
		// for example 13 returns -1.
		switch(t) {
		case 1:
			return ExistingSession;
		case 2:
			return ExistingKvmSession;
		case 3:
			return UserLoginFailure;
		case 4:
			return UserSessionOpened;
		case 5:
			return UserSessionClosed;
		case 6:
			return KvmSessionOpened;
		case 7:
			return KvmSessionClosed;
		case 8:
			return KvmExclusiveOn;
		case 9:
			return KvmExclusiveOff;
		case 10:
			return Input;
		case 11:
			return KvmSwitch;
		case 12:
			return ResetSessions;
		}
		return -1;
	}

	/**
	 * The raw type is converted at once; len is compared later only for events whose type ended up
	 * as -1.
	 */
	public SasEvent(int type,Date time,long session,int len)
	{
		this.type=getEventType(type);
		this.time=time;
		this.session=session;
		this.len=len;
		this.causingKvmSession=0;
	}

	void setKeyEvent(int et,int keycode)
	{
		inputEvent=new SasInputEvent(et,keycode);
	}

	void setMouseEvent(int et, int buttonMask, int x, int y, int z)
	{
		inputEvent=new SasInputEvent(et,buttonMask,x,y,z);
	}

	/**
	 * Sync codes 0, 1 and 2 become "Normal", "Hard" and "Fast"; any other code, such as 7, becomes
	 * "Unknown", so events with codes 7 and 9 compare equal.
	 */
	void setMouseSyncEvent(int et,int syncType)
	{
		String sType;
		switch ( syncType )
		{
			case 0:
				sType="Normal";
				break;
			case 1:
				sType="Hard";
				break;
			case 2:
				sType="Fast";
				break;
			default:
				sType="Unknown";
				break;
		}
		inputEvent=new SasInputEvent(et,sType);
	}

	void setExistingSession(boolean self,String user,String ip,Date loginTime)
	{
		exSession=new SasExistingSession(self,user,ip,loginTime);
	}

	void setExistingKvmSession(long kvmSessionId,boolean exclusive,Date loginTime)
	{
		exKvmSession=new SasExistingKvmSession(kvmSessionId,exclusive,loginTime);
	}

	void setNewSession(String user,String ip,Date loginTime)
	{
		newSession=new SasNewSession(user,ip,loginTime);
	}

	void setNewKvmSession(Date loginTime)
	{
		newKvmSession=new SasNewKvmSession(loginTime);
	}

	void setUserInfo(String user, String ip)
	{
		userInfo=new SasUserInfo(user,ip);
	}

	void setCausingKvmSession(long causingKvmSession)
	{
		this.causingKvmSession=causingKvmSession;
	}

	void setKvmSwitchEvent(int channel,int unit,int port)
	{
		kvmSwitchEvent=new SasKvmSwitchEvent(channel,unit,port);
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof SasEvent))
			return false;
		SasEvent event=(SasEvent)obj;
		// Header check shared by every type, done before the per-type payload comparison.
		if (this.type!=event.type || !this.time.equals(event.time) || this.session!=event.session)
			return false;
		switch (this.type)
		{
			case ExistingSession:
				// Each payload case follows one rule: both null means equal, exactly one null
				// means unequal, otherwise the payload's own equals decides.
				if (this.exSession==null && event.exSession==null)
					return true;
				else if (this.exSession!=null && event.exSession!=null)
					return this.exSession.equals(event.exSession);
				else
					return false;
			case ExistingKvmSession:
				if (this.exKvmSession==null && event.exKvmSession==null)
					return true;
				else if (this.exKvmSession!=null && event.exKvmSession!=null)
					return this.exKvmSession.equals(event.exKvmSession);
				else
					return false;
			case UserLoginFailure:
				if (this.userInfo==null && event.userInfo==null)
					return true;
				else if (this.userInfo!=null && event.userInfo!=null)
					return this.userInfo.equals(event.userInfo);
				else
					return false;
			case UserSessionOpened:
				if (this.newSession==null && event.newSession==null)
					return true;
				else if (this.newSession!=null && event.newSession!=null)
					return this.newSession.equals(event.newSession);
				else
					return false;
			case KvmSessionOpened:
				// The causing session must match before the payload is examined at all.
				if (this.causingKvmSession!=event.causingKvmSession)
					return false;

				if (this.newKvmSession==null && event.newKvmSession==null)
					return true;
				else if (this.newKvmSession!=null && event.newKvmSession!=null)
					return this.newKvmSession.equals(event.newKvmSession);
				else
					return false;
			// These types carry no payload object, so only the causing session is compared.
			case KvmExclusiveOn:
			case KvmExclusiveOff:
			case KvmSessionClosed:
				return (this.causingKvmSession==event.causingKvmSession);
			case Input:
				if (this.causingKvmSession!=event.causingKvmSession)
					return false;
				if (this.inputEvent==null && event.inputEvent==null)
					return true;
				else if (this.inputEvent!=null && event.inputEvent!=null)
					return this.inputEvent.equals(event.inputEvent);
				else
					return false;
			case KvmSwitch:
				if (this.kvmSwitchEvent==null && event.kvmSwitchEvent==null)
					return true;
				else if (this.kvmSwitchEvent!=null && event.kvmSwitchEvent!=null)
					return this.kvmSwitchEvent.equals(event.kvmSwitchEvent);
				else
					return false;
			// For these two types a matching header is enough.
			case UserSessionClosed:
			case ResetSessions:
				return true;
			// Covers events built from an unknown raw code (type -1); for example two such events
			// with the same header and len 8 are equal.
			default:
				return (this.len==event.len);
		}
	}

	public int hashCode()
	{
		// Casting the millisecond value to int keeps its low 32 bits: 5000000000 ms gives
		// 705032704. A null time gives 0, and using the field matches what equals compares.
		return (time==null ? 0 : (int) time.getTime() );
	}

	/**
	 *
	 * @return the timestamp of this event.
	 */
	public Date getTime()
	{
		/**
		 * For ExistingSession, ExistingKvmSession, UserSessionOpened and KvmSessionOpened
		 * events the login time of the corresponding session is returned instead of the
		 * event time, if it is known.
		 */
		if (type == ExistingSession && this.exSession != null)
			return this.exSession.loginTime;
		else if (type == ExistingKvmSession && this.exKvmSession != null)
			return this.exKvmSession.loginTime;
		else if (type == UserSessionOpened && this.newSession != null)
			return this.newSession.loginTime;
		else if (type == KvmSessionOpened && this.newKvmSession != null)
			return this.newKvmSession.loginTime;
		else
			return time;
	}
}
