package com.quatevan.applefaces.classes;

/**
 * The languages the app chooses from the device locale.
 */
public enum cLanguage {
	ENGLISH, TRADITIONAL_CHINESE, SIMPLIFIED_CHINESE
}
