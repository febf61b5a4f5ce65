/*
 * Registers the ending command tree, which checks preconditions and hands off to the classes that
 * stage each ending: referee, demise, betrayal, guardian and liberation. Each handler returns 1 on
 * success or 0 on failure, and fail sends the failure text to the caller. blade and scar share
 * visitor, which starts the director cycle if needed and pulls the nearest impostor dog beside the
 * player. scarTom spawns a scarred, tamed Tom when the player has no defender, and beside finds a
 * standing spot near the player by trying angles around the look direction.
 */
package com.evtenia.jerry.ai;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Manual access to the endings. */
public final class finales {
    private finales() {}

    public static LiteralArgumentBuilder<CommandSourceStack> root() {
        // The bare ending command lists the subcommands; callers need permission level 2 or the
        // second server check to pass.
        return Commands.m_82127_("ending")
            .requires(source -> source.m_6761_(2) || source.m_81377_().m_129792_())
            .executes(ctx -> list(ctx.getSource()))
            .then(Commands.m_82127_("cheat").executes(ctx -> pickles(ctx.getSource(), referee.Kind.FIRST, false)))
            .then(Commands.m_82127_("trespass").executes(ctx -> pickles(ctx.getSource(), referee.Kind.LAST, false)))
            .then(Commands.m_82127_("defense").executes(ctx -> pickles(ctx.getSource(), referee.Kind.FIRST, true)))
            .then(Commands.m_82127_("punch").executes(ctx -> {
                // Getting the player throws for a non-player source, so console use ends in a
                // command error.
                ServerPlayer player = ctx.getSource().m_81375_();
                // punch makes none of the busy checks pickles makes; only referee.stage can refuse
                // it.
                if (!referee.stage(player, referee.Kind.PUNCH, false)) {
                    return busy(ctx.getSource());
                }
                return 1;
            }))
            .then(Commands.m_82127_("death").executes(ctx -> {
                ServerPlayer player = ctx.getSource().m_81375_();
                // Starts the death ending with DEATH as the rebirth cause; false means another
                // sequence is already running.
                if (!demise.start(player, rebirth.Cause.DEATH)) {
                    return busy(ctx.getSource());
                }
                return 1;
            }))
            .then(Commands.m_82127_("blade").executes(ctx -> blade(ctx.getSource())))
            .then(Commands.m_82127_("scar").executes(ctx -> scar(ctx.getSource())))
            .then(Commands.m_82127_("forfeit").executes(ctx -> {
                // hurryForfeit reports a reason as text; empty text means the forfeit went ahead,
                // and anything else is shown with a hint to run the arise scene first.
                String failure = liberation.get(ctx.getSource().m_81377_()).hurryForfeit();
                if (!failure.isEmpty()) {
                    return fail(ctx.getSource(), failure + " Use /jerry scene arise first.");
                }
                return 1;
            }));
    }

    private static int list(CommandSourceStack source) {
        instructions.note(source, "Jump straight to an ending. Some of them start the world again.");
        instructions.line(source, "/jerry ending cheat", "Mr. Pickles catches you cheating the first time");
        instructions.line(source, "/jerry ending trespass", "The second time: his blow kills you");
        instructions.line(source, "/jerry ending defense", "Scar Tom defends you; the light takes Mr. Pickles and the world");
        instructions.line(source, "/jerry ending punch", "Mr. Pickles ends a hunt that took too long");
        instructions.line(source, "/jerry ending death", "You die and the world starts again");
        instructions.line(source, "/jerry ending blade", "The two dogs and the stone sword");
        instructions.line(source, "/jerry ending scar", "Scar Tom and the fake Jerry");
        instructions.line(source, "/jerry ending forfeit", "No chocolate: Mr. Pickles takes the stitched wolf");
        return 1;
    }

    private static int pickles(CommandSourceStack source, referee.Kind kind, boolean guarded) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Refuses while a rebirth runs, while the referee is visiting, or while the level is not
        // calm.
        if (rebirth.active(player.f_8924_) || referee.visiting(player) || !referee.calm(player.f_8924_)) {
            return busy(source);
        }
        // For the guarded ending an existing defender is used; otherwise scarTom tries to spawn
        // one, so this check can add a tamed wolf to the world before staging.
        if (guarded && guardian.defender(player) == null && scarTom(player) == null) {
            return fail(source, "There is no room for Scar Tom here.");
        }
        // kind picks which Mr. Pickles ending runs; guarded tells the referee a defender is
        // present.
        if (!referee.stage(player, kind, guarded)) {
            return busy(source);
        }
        return 1;
    }

    private static int blade(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!playstyle.get(player.f_8924_).story()) {
            return fail(source, "This ending is only in Story Mode.");
        }
        companion real = director.nearbyCompanion(player);
        if (real == null) {
            return fail(source, "Jerry needs to be with you.");
        }
        // visitor has already messaged the player on failure, so 0 is returned with no second
        // message.
        companion fake = visitor(player, real);
        if (fake == null) {
            return 0;
        }
        // The betrayal is rearmed for this server before it is opened between the real and fake
        // dog.
        betrayal.rearm(player.f_8924_);
        betrayal.open(real, fake);
        ItemStack sword = new ItemStack(Items.f_42425_);
        // The sword goes to an empty main hand, otherwise into the inventory, otherwise it is
        // dropped at the player.
        if (player.m_21205_().m_41619_()) {
            player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, sword);
        } else if (!player.m_150109_().m_36054_(sword)) {
            player.m_36176_(sword, false);
        }
        return 1;
    }

    private static int scar(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!playstyle.get(player.f_8924_).story()) {
            return fail(source, "This ending is only in Story Mode.");
        }
        // A guardian sequence that is already playing counts as busy.
        if (guardian.playing(player.f_8924_)) {
            return busy(source);
        }
        companion real = director.nearbyCompanion(player);
        if (real == null) {
            return fail(source, "Jerry needs to be with you.");
        }
        // Reuses the player's defender and only spawns a scarred Tom when there is none.
        tom wolf = guardian.defender(player);
        if (wolf == null) {
            wolf = scarTom(player);
        }
        if (wolf == null) {
            return fail(source, "There is no room for Scar Tom here.");
        }
        companion fake = visitor(player, real);
        if (fake == null) {
            return 0;
        }
        // guardian.stage reports failure as text; empty means the scene was staged.
        String failure = guardian.stage(player, wolf, fake);
        if (!failure.isEmpty()) {
            return fail(source, failure);
        }
        return 1;
    }

    private static companion visitor(ServerPlayer player, companion real) {
        director cycle = director.get(player.f_8924_);
        // Starts a COMPANY cycle only when none is active; a failed start sends its reason to the
        // player, not the command source.
        if (!cycle.active()) {
            String failure = cycle.start(player, real, eligibility.Kind.COMPANY, true);
            if (!failure.isEmpty()) {
                player.m_213846_(net.minecraft.network.chat.Component.m_237113_(failure));
                return null;
            }
        }
        // Nearest living impostor the cycle admits, within 64 blocks of the player's bounding box,
        // chosen by squared distance.
        companion fake = player.m_284548_().m_6443_(companion.class, player.m_20191_().m_82400_(64.0), dog -> dog.isImpostor() && dog.m_6084_() && cycle.admits(dog)).stream()
            .min(java.util.Comparator.comparingDouble(player::m_20280_))
            .orElse(null);
        if (fake == null) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("The other dog could not arrive here."));
            return null;
        }
        // Placed 3.5 blocks out at 40 degrees when a spot exists, otherwise left where it is; its
        // navigation is stopped either way.
        net.minecraft.world.phys.Vec3 spot = beside(player.m_284548_(), player, 3.5, 40.0);
        if (spot != null) {
            fake.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        }
        fake.m_21573_().m_26573_();
        return fake;
    }

    private static tom scarTom(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        net.minecraft.world.phys.Vec3 spot = beside(level, player, 1.8, -70.0);
        if (spot == null) {
            return null;
        }
        // Both a null entity and a failed add to the level return null, so callers report that
        // there is no room.
        tom wolf = com.evtenia.jerry.jerry.TOM.get().m_20615_(level);
        if (wolf == null) {
            return null;
        }
        // It is scarred, tamed to the player and made persistent before it is placed, so the level
        // receives a finished wolf.
        wolf.scarred(true);
        wolf.m_21828_(player);
        wolf.m_21530_();
        // Faces the player's yaw, 1.8 blocks out at -70 degrees.
        wolf.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_(), 0);
        if (!level.m_7967_(wolf)) {
            return null;
        }
        // Registered with guardian only after the add succeeds.
        guardian.tamed(player, wolf);
        return wolf;
    }

    private static net.minecraft.world.phys.Vec3 beside(ServerLevel level, ServerPlayer player, double distance, double angle) {
        // Flattens the look vector to horizontal; when looking nearly straight up or down (squared
        // length under 0.0001) +Z is used, then it is normalised.
        net.minecraft.world.phys.Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        look = look.m_82556_() < 0.0001 ? new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0) : look.m_82541_();
        // Angles are tried in order: for 40 that is 40, -40, 80, -80, then 180 behind the player.
        double[] offsets = {angle, -angle, angle * 2.0, -angle * 2.0, 180.0};
        for (double turn : offsets) {
            net.minecraft.world.phys.Vec3 at = player.m_20182_().m_82549_(
                look.m_82524_((float) Math.toRadians(turn)).m_82490_(distance));
            net.minecraft.core.BlockPos column = net.minecraft.core.BlockPos.m_274446_(at);
            // Scans from two above to three below; the first level with a sturdy top face
            // underfoot and empty collision at feet and head wins, so higher ground is preferred.
            for (int dy = 2; dy >= -3; dy--) {
                net.minecraft.core.BlockPos feet = column.m_6630_(dy);
                if (level.m_8055_(feet.m_7495_()).m_60783_(
                        level, feet.m_7495_(), net.minecraft.core.Direction.UP)
                    && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                    // Keeps the exact x and z of the offset point and the feet block's y.
                    return new net.minecraft.world.phys.Vec3(at.f_82479_, feet.m_123342_(), at.f_82481_);
                }
            }
        }
        return null;
    }

    private static int busy(CommandSourceStack source) {
        return fail(source, "Something is already happening. Wait for it to end.");
    }

    private static int fail(CommandSourceStack source, String message) {
        source.m_81352_(net.minecraft.network.chat.Component.m_237113_(message));
        return 0;
    }
}
