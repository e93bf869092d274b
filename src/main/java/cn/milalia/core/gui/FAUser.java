package cn.milalia.core.gui;

import com.mob.tools.FakeActivity;

/**
 * Implemented by objects that must be handed the FakeActivity they belong to.
 */
public interface FAUser {
	
	/**
	 * Receives the FakeActivity the object belongs to; nothing here checks for null.
	 */
	public void setActivity(FakeActivity fakeActivity);
	
}
