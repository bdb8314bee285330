package com.quatevan.applefaces.classes;

/**
 * One analysis result, as the server's "result" object gives it.
 */
public class cResult {
	private int id;
	private int brightnessValue;
	private int cleanValue;
	private int healthValue;
	private int softnessValue;
	private int youngValue;
	private String gender;
	private int age;
	private int ageRange;
	private String thumbnail;
	private String chartUrl;
	private String conclusion;

	public void setID(int id) {
		this.id = id;
	}

	public void setBrightnessValue(int brightnessValue) {
		this.brightnessValue = brightnessValue;
	}

	public void setCleanValue(int cleanValue) {
		this.cleanValue = cleanValue;
	}

	public void setHealthValue(int healthValue) {
		this.healthValue = healthValue;
	}

	public void setSoftnessValue(int softnessValue) {
		this.softnessValue = softnessValue;
	}

	public void setYoungValue(int youngValue) {
		this.youngValue = youngValue;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setAgeRange(int ageRange) {
		this.ageRange = ageRange;
	}

	// The thumbnail is a Base64 image.
	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	// A path on the server, with or without a leading "/".
	public String getChartUrl() {
		return chartUrl;
	}

	public void setChartUrl(String chartUrl) {
		this.chartUrl = chartUrl;
	}

	// A path on the server, with or without a leading "/".
	public String getConclusion() {
		return conclusion;
	}

	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}
}
