package com.cydavik.tools.ui;

/**
 * Holds a value of the screen context that views and commands look at, e.g. the selection.
 */
public class ComponentObservable {

	private volatile Object component;

	/**
	 * @return the value, or null if there is none
	 */
	public Object getComponent() {
		return component;
	}

	public void setComponent(Object component) {
		this.component = component;
	}
}
