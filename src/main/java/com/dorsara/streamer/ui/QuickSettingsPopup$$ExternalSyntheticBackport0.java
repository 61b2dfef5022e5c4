/*
 * Declares an empty final class with no members in the ui package.
 */
package com.dorsara.streamer.ui;

public final class QuickSettingsPopup$$ExternalSyntheticBackport0 {}
