/*
 * steers the performer at the return door in the domain dimension. holdAtDoor takes over the tick
 * when the performer or the player is past the door's x line within the door's z band, and its
 * result tells the caller whether it did.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.performer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class pursuit {
    private pursuit(){}

    /** keeps the performer on the near side of the return door, facing the player. */
    static boolean holdAtDoor(performer pickles, ServerPlayer player){
        if(!pickles.m_9236_().m_46472_().equals(domain.DIMENSION)) return false;
        double boundary=domain.RETURN_DOOR.m_123341_();
        // both checks cover only z from five blocks before the door onward; the performer counts
        // as beyond once its bounding box crosses the line.
        boolean beyond=pickles.m_20191_().f_82291_>boundary&&pickles.m_20189_()>domain.RETURN_DOOR.m_123343_()-5;
        boolean sheltered=player.m_20185_()>=boundary&&player.m_20189_()>domain.RETURN_DOOR.m_123343_()-5;
        if(!beyond&&!sheltered) return false;

        // the holding spot lies two blocks toward lower x, on the near side.
        BlockPos door=domain.RETURN_DOOR.m_122025_(2);
        if(beyond){
            BlockPos feet=liberation.safeFeet((ServerLevel)pickles.m_9236_(),door,pickles);
            // the performer is moved only when the safe spot found lies before the boundary, and
            // it then faces yaw -90.
            if(feet!=null&&feet.m_123341_()<boundary){
                pickles.m_7678_(feet.m_123341_()+.5,feet.m_123342_(),feet.m_123343_()+.5,-90,0);
                pickles.f_20885_=-90;pickles.f_20883_=-90;
            }
        }
        // beyond about 1.1 blocks (1.2 squared) it re-paths every 10 ticks; closer, it stops where
        // it is and can fall but not rise.
        if(pickles.m_20238_(Vec3.m_82539_(door))>1.2){
            if(pickles.f_19797_%10==0) pickles.m_21573_().m_26519_(door.m_123341_()+.5,door.m_123342_(),door.m_123343_()+.5,2.3);
            pickles.clip(pickles.m_21573_().m_26571_()?"idle":"walk");
        }else{
            pickles.m_21573_().m_26573_();
            pickles.m_21566_().m_6849_(pickles.m_20185_(),pickles.m_20186_(),pickles.m_20189_(),0);
            pickles.m_20334_(0,Math.min(0,pickles.m_20184_().f_82480_),0);
            pickles.clip("idle");
        }
        pickles.m_21563_().m_24960_(player,25,15);
        return true;
    }
}
