package com.zenlelor.utils;

/**
 * One ad network manager loaded by AdManager: its class, the instance the calls go to and the name
 * enableManager and disableManager look for.
 */
public class AdManagerItem
{
	public Class<?> managerClass;
	public Object managerInstance;
	public String managerName;
	public boolean enabled = false;

	public AdManagerItem(Class<?> managerClass, Object managerInstance, String managerName)
	{
		this.managerClass = managerClass;
		this.managerInstance = managerInstance;
		this.managerName = managerName;
	}

	public void enable()
	{
		enabled = true;
	}

	public void disable()
	{
		enabled = false;
	}
}
