// Stand-in for Minecraft's TextureManager: keeps textures by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(ResourceLocation id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public DynamicTexture getTexture(ResourceLocation id) {
        // An unknown id gives null here, whereas Minecraft loads and registers that texture.
        return textures.get(id);
    }
}
