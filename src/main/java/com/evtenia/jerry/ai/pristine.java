/*
 * restores chunks to the state saved in a zipped world bundled as a resource. read takes the
 * requested chunks' NBT out of region files inside the archive and returns it keyed by packed
 * chunk position. restore then takes one of those tags and rewrites the loaded chunk block by
 * block, clears sections the archive lacks and reloads its block entities.
 */
package com.evtenia.jerry.ai;

import com.mojang.serialization.Codec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

final class pristine {
    private static final String SOURCE="/data/jerry/worlds/opening.zip";
    /**
     * decodes a section's block_states in the palette format that chunks are saved with, using air
     * as the default.
     */
    private static final Codec<PalettedContainer<BlockState>> STATES=
            PalettedContainer.m_238371_(Block.f_49791_,BlockState.f_61039_,PalettedContainer.Strategy.f_188137_,Blocks.f_50016_.m_49966_());
    private static final int QUIET=50;

    private pristine(){}

    /**
     * groups the wanted chunks by region file, 32 chunks per side, so chunk (33, -1) falls in
     * r.1.-1.mca, and then reads the archive once. Entries match by file name in any folder.
     * Chunks missing from the archive are left out of the result, and an empty input returns at
     * once without opening the resource.
     */
    static Map<Long,CompoundTag> read(Collection<Long> wanted) throws IOException {
        Map<String,List<Long>> regions=new HashMap<>();
        for(long key:wanted)
            regions.computeIfAbsent("r."+(ChunkPos.m_45592_(key)>>5)+"."+(ChunkPos.m_45602_(key)>>5)+".mca",ignored->new ArrayList<>()).add(key);
        Map<Long,CompoundTag> found=new HashMap<>();
        if(regions.isEmpty()) return found;
        InputStream source=pristine.class.getResourceAsStream(SOURCE);
        if(source==null) throw new IOException("The original opening world is missing.");
        try(ZipInputStream archive=new ZipInputStream(new BufferedInputStream(source))){
            ZipEntry entry;
            while((entry=archive.getNextEntry())!=null){
                String name=entry.getName().substring(entry.getName().lastIndexOf('/')+1);
                List<Long> chunks=regions.get(name);
                if(chunks==null) continue;
                byte[] region=archive.readAllBytes();
                for(long key:chunks){
                    CompoundTag chunk=chunk(region,ChunkPos.m_45592_(key),ChunkPos.m_45602_(key));
                    if(chunk!=null) found.put(key,chunk);
                }
            }
        }
        return found;
    }

    /**
     * returns null, rather than throwing, for a slot that is empty, cut short or uses an unknown
     * compression byte.
     */
    private static CompoundTag chunk(byte[] region, int chunkX, int chunkZ) throws IOException {
        // region header entry: 3-byte sector offset, 1-byte sector count
        int slot=((chunkX&31)+(chunkZ&31)*32)*4;
        if(slot+4>region.length) return null;
        int sector=((region[slot]&255)<<16)|((region[slot+1]&255)<<8)|(region[slot+2]&255);
        if(sector==0||(region[slot+3]&255)==0) return null;
        // offsets count in 4096-byte sectors.
        int offset=sector*4096;
        if(offset+5>region.length) return null;
        int length=((region[offset]&255)<<24)|((region[offset+1]&255)<<16)|((region[offset+2]&255)<<8)|(region[offset+3]&255);
        // the length includes the compression byte, so the payload is length - 1 bytes that start
        // after it; a length of 1 or less leaves nothing to read.
        if(length<=1||offset+4+length>region.length) return null;
        InputStream raw=new ByteArrayInputStream(region,offset+5,length-1);
        // compression type byte follows the length
        InputStream data=switch(region[offset+4]){
            // 1 is gzip, 2 is zlib and 3 is uncompressed.
            case 1->new GZIPInputStream(raw);
            case 2->new InflaterInputStream(raw);
            case 3->raw;
            default->null;
        };
        if(data==null) return null;
        try(DataInputStream input=new DataInputStream(new BufferedInputStream(data))){
            return NbtIo.m_128928_(input);
        }
    }

    /**
     * returns the number of blocks changed, or 0 when the archived chunk is not fully generated.
     * The archived tag first goes through the chunk map's upgrade, so it parses in the current
     * format.
     */
    static int restore(ServerLevel level, long key, CompoundTag original){
        ChunkMap map=level.m_7726_().f_8325_;
        CompoundTag chunkTag=map.m_188288_(level.m_46472_(),()->level.m_7654_().m_129783_().m_8895_(),original,Optional.empty());
        String status=chunkTag.m_128461_("Status");
        if(!status.isEmpty()&&!status.endsWith("full")) return 0;
        LevelChunk chunk=level.m_6325_(ChunkPos.m_45592_(key),ChunkPos.m_45602_(key));
        // records which section heights the archive covers, so the following loop can clear every
        // other live section that isn't all air.
        Set<Integer> present=new HashSet<>();
        int changed=0;
        for(Tag element:chunkTag.m_128437_("sections",10)){
            CompoundTag section=(CompoundTag)element;
            int sectionY=section.m_128445_("Y");
            int index=level.m_151566_(sectionY);
            if(index<0||index>=level.m_151559_()) continue;
            // a section without block_states, or whose states fail to parse, is restored as all
            // air.
            PalettedContainer<BlockState> states=section.m_128425_("block_states",10)
                    ?STATES.parse(NbtOps.f_128958_,section.m_128469_("block_states")).result().orElse(null):null;
            present.add(sectionY);
            changed+=section(level,chunk,sectionY,states);
        }
        for(int index=0;index<level.m_151559_();index++){
            int sectionY=level.m_151568_(index);
            if(!present.contains(sectionY)&&!chunk.m_183278_(index).m_188008_())
                changed+=section(level,chunk,sectionY,null);
        }
        // runs after the blocks are set, so tiles created by those changes exist; saved entries
        // whose position has no live tile are skipped.
        for(Tag element:chunkTag.m_128437_("block_entities",10)){
            CompoundTag saved=(CompoundTag)element;
            BlockPos at=new BlockPos(saved.m_128451_("x"),saved.m_128451_("y"),saved.m_128451_("z"));
            BlockEntity tile=level.m_7702_(at);
            if(tile==null) continue;
            if(tile instanceof Container container) container.m_6211_();
            tile.m_142466_(saved);
            tile.m_6596_();
            level.m_7260_(at,tile.m_58900_(),tile.m_58900_(),3);
        }
        return changed;
    }

    /**
     * makes one live section match the archive, with null meaning air throughout. A live all-air
     * section with nothing to restore is skipped. States are compared by identity, and each
     * differing block is set with the QUIET flags.
     */
    private static int section(ServerLevel level, LevelChunk chunk, int sectionY, PalettedContainer<BlockState> states){
        LevelChunkSection live=chunk.m_183278_(level.m_151566_(sectionY));
        if(states==null&&live.m_188008_()) return 0;
        BlockState air=Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos cursor=new BlockPos.MutableBlockPos();
        int baseX=chunk.m_7697_().m_45604_(),baseY=SectionPos.m_123223_(sectionY),baseZ=chunk.m_7697_().m_45605_();
        int changed=0;
        for(int y=0;y<16;y++)for(int z=0;z<16;z++)for(int x=0;x<16;x++){
            BlockState wanted=states==null?air:states.m_63087_(x,y,z);
            if(live.m_62982_(x,y,z)==wanted) continue;
            cursor.m_122178_(baseX+x,baseY+y,baseZ+z);
            if(level.m_7702_(cursor) instanceof Container container) container.m_6211_();
            level.m_7731_(cursor,wanted,QUIET);
            changed++;
        }
        return changed;
    }
}
