package com.calladex.core.game.logic.events;

/**
 * Each event has some flags assigned, which are used to tell the main event system what to call if the event is
 * passed. An event can have multiple flags, combined as a bit mask.
 */
public class EventFlags {
	/**
	 * Every bit below the sign bit is set, so ALL matches any combination of the flags below.
	 */
	public static final int ALL				= Integer.MAX_VALUE;
	
	/**
	 * Each flag is a distinct power of two, so flags combine with | and are tested with &. A new
	 * flag must take the next free bit.
	 */
	public static final int LOCATION		= 1;		// 000000001
	public static final int SENSORS			= 2;		// 000000010
	public static final int TIME			= 4;		// 000000100
	public static final int GLOBAL			= 8;		// 000001000
	public static final int CHALLENGESTATUS	= 16;		// 000010000
	public static final int GHOST			= 32;		// 000100000
	public static final int VISUAL			= 64;		// 001000000
	public static final int AUDIO			= 128;		// 010000000
	public static final int UI				= 256;		// 100000000
}
