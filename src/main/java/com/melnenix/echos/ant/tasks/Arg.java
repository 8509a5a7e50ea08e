package com.melnenix.echos.ant.tasks;

/**
 * A nested script argument of a task, &lt;arg name=".." value=".."/&gt;
 */
public class Arg {
	private String name = null;
	private String value = null;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVal() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
