// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.compat.jade.elements;

import snownee.jade.api.ui.IElement;

public class WrenchHealthElement implements IElement {
    private final float maxHealth, health;

    public WrenchHealthElement(float maxHealth, float health) {
        this.maxHealth = maxHealth;
        this.health = health;
    }

    public float getMaxHealth() { return maxHealth; }

    public float getHealth() { return health; }
}
