// Stand-in for Forge's RegistryObject: a named entry of a DeferredRegister, bound to its value when the registry's RegisterEvent fires
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;
    private Holder<T> holder;

    RegistryObject(ResourceLocation id) { this.id = id; }

    @SuppressWarnings("unchecked")
    void bind(Object registered) { value = (T) registered; holder = Holder.direct(value); }

    @Override public T get() { return Objects.requireNonNull(value, () -> "Registry Object not present: " + id); }
    public ResourceLocation getId() { return id; }
    public Optional<Holder<T>> getHolder() { return Optional.ofNullable(holder); }
}
