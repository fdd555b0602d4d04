// Stand-in for Minecraft's EntityDataAccessor: an identity key for one synched entity value.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    EntityDataAccessor() {}
}
