// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: only what this project uses (see README).
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Saves into a CompoundTag: each value as the JSON its codec writes. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter problems;
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput(ProblemReporter problems) {
        this.problems = problems;
    }

    public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider registries) {
        return new TagValueOutput(problems);
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<JsonElement> json = codec.encode(value);
        if (json.isSuccess()) tag.put(key, new JsonTag(json.result().orElseThrow()));
        else problems.report("Could not save " + key + ": " + json.errorMessage().orElse(""));
    }

    /** What was saved so far. */
    public CompoundTag buildResult() { return tag; }

    /** A saved value: the JSON its codec wrote; prints as that JSON. */
    private record JsonTag(JsonElement json) implements Tag {
        @Override
        public Tag copy() { return new JsonTag(json.deepCopy()); }

        @Override
        public String toString() { return json.toString(); }
    }
}
