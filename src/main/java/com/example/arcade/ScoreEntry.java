/*
 * A name and score pair with two encodings: a keyed codec using the fields "name" and "score", and
 * a network stream codec.
 */
package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ScoreEntry(String name, int score) {

    public static final Codec<ScoreEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(ScoreEntry::name),
            Codec.INT.fieldOf("score").forGetter(ScoreEntry::score)
    ).apply(i, ScoreEntry::new));

    /**
     * Writes the name as UTF-8, then the score as a variable-length int; both sides must keep this
     * order.
     */
    public static final StreamCodec<ByteBuf, ScoreEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ScoreEntry::name,
            ByteBufCodecs.VAR_INT,     ScoreEntry::score,
            ScoreEntry::new
    );
}
