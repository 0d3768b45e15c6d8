// Plain stand-in for Minecraft's Level: its registries and the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;

public class Level {
    private final RegistryAccess registries;
    private final List<Entity> entities = new ArrayList<>();

    public Level(RegistryAccess registries) {
        this.registries = registries;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    /**
     * Always accepts, even repeats; Minecraft's server level can refuse entities.
     */
    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
