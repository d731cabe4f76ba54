package com.example.changevoice.model;

/**
 * One sound type tile: its name, icon and effect type; every new item starts unchecked.
 */
public final class AudioItem {
    public boolean checked;
    public String name;
    public int iconRes;
    public int type;

    public AudioItem(String name, int iconRes, int type) {
        this.name = name;
        this.iconRes = iconRes;
        this.type = type;
        this.checked = false;
    }
}
