package dev.garsator.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockArtistsTest {
    // Job 43: a blocked entry matches as a case-insensitive substring, other names pass.
    @Test
    public void blocksSubstringsInAnyCase() {
        // These cases rely on entries of BlockArtists' list. An empty name must match nothing.
        assertTrue(BlockArtists.isBlock("Филипп Киркоров"));
        assertTrue(BlockArtists.isBlock("ВЯЧЕСЛАВА"));
        assertFalse(BlockArtists.isBlock("Queen"));
        assertFalse(BlockArtists.isBlock(""));
    }
}
