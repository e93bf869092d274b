package cn.milalia.gui.activities;

/** The content of the settings host (ConfigHost). */
public abstract class BaseConfigActivity extends ContentPage {
}
