/*
 * Item that stores a fixed cable range in blocks, given at construction; each stack holds one.
 */
package ru.syrofen.technology;

import net.minecraft.world.item.Item;

public final class CableSpoolItem extends Item {
    /** Cable range in blocks. */
    public final int length;

    public CableSpoolItem(int length) {
        super(new Properties().stacksTo(1));
        this.length = length;
    }
}
