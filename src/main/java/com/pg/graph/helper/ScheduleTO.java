/*
 * Carries one schedule of a policy as plain fields, with no parsing or checks: startTime stays
 * text, dayArray may hold any numbers or be null, and backupType and containerName are passed
 * along as given.
 */
package com.pg.graph.helper;

import java.util.List;

/**
 * A policy schedule as the scheduler reads it: days of the week (1 = Sunday) and a start time
 * (HH:mm).
 */
public class ScheduleTO {

	private String scheduleName;
	private String startTime;
	/**
	 * For example, [2, 4] means Monday and Wednesday.
	 */
	private List<Integer> dayArray;
	private String backupType;
	private String containerName;

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	public void setDayArray(List<Integer> dayArray) {
		this.dayArray = dayArray;
	}

	public String getBackupType() {
		return backupType;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
}
