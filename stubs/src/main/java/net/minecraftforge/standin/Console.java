// Stand-in launcher: console lines as the player's mouse, keyboard and screen (commands, chat and the dot verbs).
package net.minecraftforge.standin;

import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

final class Console {
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;
    private static final double LOOK_RADIUS = 32.0D;

    private final Session session;

    Console(Session session) {
        this.session = session;
    }

    /**
     * Handles one console line and then lets both sides exchange what it caused. Returns false for `.quit`.
     * A line whose handling throws prints [error] and the game goes on.
     */
    boolean handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        if (line.equals(".quit")) return false;
        try {
            if (line.startsWith("/")) command(line.substring(1));
            else if (line.startsWith(".")) verb(line);
            else chat(line);
        } catch (UsageException e) {
            Out.line("error", e.getMessage());
        } catch (Throwable thrown) {
            Out.error(thrown);
        }
        session.settle();
        Out.endOfLine();
        return true;
    }

    private static final class UsageException extends RuntimeException {
        UsageException(String message) {
            super(message);
        }
    }

    // --- the player's typing ---

    // A command typed by the player: Forge's CommandEvent, then the dispatcher; failures reach the player's chat.
    private void command(String command) {
        ServerPlayer player = session.player;
        session.server.m_129892_().m_230957_(net.minecraft.commands.CommandSourceStack.forPlayer(player,
                Session.HOST_PERMISSION), command);
    }

    // Chat from the player: ServerChatEvent, then the line goes to every player unless a handler canceled it.
    private void chat(String text) {
        ServerPlayer player = session.player;
        ServerChatEvent event = new ServerChatEvent(player, text, Component.m_237113_(text));
        if (Session.post(event)) return;
        String name = player.m_36316_().getName();
        session.server.m_6846_().m_240416_(Component.m_237113_("<" + name + "> " + event.getMessage().getString()), false);
    }

    // --- the dot verbs ---

    private void verb(String line) {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        switch (words[0]) {
            case ".wait" -> waitTicks(words.length > 1 ? integer(words[1]) : 1);
            case ".tp" -> {
                need(words, 4, ".tp X Y Z");
                ServerPlayer p = session.player;
                p.f_8906_.m_9774_(coordinate(words[1], p.m_20185_()), coordinate(words[2], p.m_20186_()),
                        coordinate(words[3], p.m_20189_()), p.m_146908_(), p.m_146909_());
            }
            case ".give" -> {
                need(words, 2, ".give ITEM [COUNT]");
                give(words[1], words.length > 2 ? integer(words[2]) : 1);
            }
            case ".drop" -> drop(words.length > 1 ? integer(words[1]) : Integer.MAX_VALUE);
            case ".craft" -> {
                need(words, 2, ".craft ITEM");
                craft(words[1]);
            }
            case ".use" -> {
                if (words.length == 1) useItem();
                else if (words[1].equals("entity") && words.length == 3) useOnEntity(entity(words[2]));
                else if (words[1].equals("block") && words.length == 5)
                    useOnBlock(new BlockPos(integer(words[2]), integer(words[3]), integer(words[4])));
                else throw new UsageException("usage: .use | .use entity ID|TYPE | .use block X Y Z");
            }
            case ".attack" -> {
                need(words, 2, ".attack ID");
                attack(entity(words[1]));
            }
            case ".break" -> {
                need(words, 4, ".break X Y Z");
                breakBlock(new BlockPos(integer(words[1]), integer(words[2]), integer(words[3])));
            }
            case ".sneak" -> {
                need(words, 2, ".sneak on|off");
                boolean on = onOff(words[1]);
                session.player.m_20260_(on);
                if (session.localPlayer != null) session.localPlayer.m_20260_(on);
            }
            case ".key" -> {
                need(words, 3, ".key NAME down|up");
                key(words[1], downUp(words[2]));
            }
            case ".respawn" -> {
                if (!session.player.m_21224_()) throw new UsageException("the player is alive (.respawn follows a death)");
                session.respawn();
            }
            case ".travel" -> {
                need(words, 2, ".travel DIMENSION");
                travel(words[1]);
            }
            case ".explode" -> {
                need(words, 4, ".explode X Y Z [RADIUS]");
                explode(new BlockPos(integer(words[1]), integer(words[2]), integer(words[3])),
                        words.length > 4 ? integer(words[4]) : 3);
            }
            case ".piston" -> {
                need(words, 5, ".piston X Y Z DIRECTION");
                piston(new BlockPos(integer(words[1]), integer(words[2]), integer(words[3])), direction(words[4]));
            }
            case ".look" -> look();
            case ".screen" -> screen();
            case ".click" -> click(rest);
            case ".type" -> type(rest);
            case ".esc" -> escape();
            case ".provider" -> provider(words);
            case ".suggest" -> suggest(rest);
            default -> throw new UsageException("unknown console verb " + words[0]
                    + " (verbs: .wait .tp .give .drop .craft .use .attack .break .sneak .key .respawn .travel .explode .piston .look .screen .click .type .esc .suggest .provider .quit)");
        }
    }

    // N game ticks, each one server tick and then one client tick.
    private void waitTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            session.serverTick();
            awaitProvider();
            session.clientTick();
        }
    }

    // --- the stand-in language-model provider ---

    private net.minecraftforge.standin.provider.Provider provider;
    private long providerReplies;
    private long clientTasks;
    private long lastTick;

    // .provider start PORT [MODEL ...] serves the chat-completions shape on 127.0.0.1:PORT; .provider stop ends it.
    private void provider(String[] words) {
        need(words, 2, ".provider start PORT [MODEL ...] | .provider stop");
        if (words[1].equals("stop")) {
            if (provider == null) throw new UsageException("the provider is not running");
            closeProvider();
            Out.line("provider", "stopped");
            return;
        }
        if (!words[1].equals("start") || words.length < 3) throw new UsageException("usage: .provider start PORT [MODEL ...]");
        if (provider != null) throw new UsageException("the provider is already running at " + provider.address());
        try {
            provider = net.minecraftforge.standin.provider.Provider.start(integer(words[2]),
                    List.of(words).subList(3, words.length));
        } catch (java.io.IOException e) {
            throw new UsageException("the provider cannot listen on port " + words[2] + ": " + e.getMessage());
        }
        providerReplies = provider.replies();
        clientTasks = Minecraft.m_91087_().told();
        lastTick = System.nanoTime();
        Out.line("provider", "listening at " + provider.address());
    }

    // Game ticks outrun the loopback HTTP exchange. Once a provider was started here, client ticks keep the
    // game's pace (50 ms), and each answer the provider sent is given up to two seconds to reach the client's
    // task queue (the mod hands replies over there) before the next client tick.
    private void awaitProvider() {
        if (lastTick == 0L) return;
        long due = lastTick + 50_000_000L;
        Minecraft minecraft = Minecraft.m_91087_();
        long deadline = System.nanoTime() + 2_000_000_000L;
        while (System.nanoTime() < due || provider != null && System.nanoTime() < deadline
                && (provider.received() > provider.replies()
                || minecraft.told() - clientTasks < provider.replies() - providerReplies)) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (provider != null) providerReplies = provider.replies();
        clientTasks = minecraft.told();
        lastTick = System.nanoTime();
    }

    // Ends the provider when the console ends.
    void closeProvider() {
        if (provider != null) provider.stop();
        provider = null;
    }

    private void give(String id, int count) {
        ResourceLocation key = new ResourceLocation(id);
        if (!BuiltInRegistries.f_257033_.containsKey(key)) throw new UsageException("no item " + key);
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        session.player.m_21008_(HAND, new ItemStack(item, count));
    }

    // The crafting grid's part, as its result slot does it: a recipe for the item whose ingredients the inventory
    // holds puts its result in the open menu's result slot; after a tick the player takes what is there, which
    // uses up the ingredients and tells the item it was crafted.
    private void craft(String id) {
        ServerPlayer player = session.player;
        net.minecraft.world.entity.player.Inventory pack = player.m_150109_();
        ShapelessRecipe recipe = session.server.m_129894_().recipes().stream()
                .filter(ShapelessRecipe.class::isInstance).map(ShapelessRecipe.class::cast)
                .filter(r -> BuiltInRegistries.f_257033_.m_7981_(r.result().m_41720_()).toString().equals(id)
                        && r.ingredients().stream().allMatch(item -> pack.m_18947_(item) >= java.util.Collections.frequency(r.ingredients(), item)))
                .findFirst().orElseThrow(() -> new UsageException("usage: .craft ITEM (an item a recipe makes, its ingredients in the inventory)"));
        net.minecraft.world.inventory.Slot result = player.f_36096_.m_38853_(0);
        result.m_5852_(recipe.result());
        waitTicks(1);
        ItemStack taken = result.m_7993_();
        result.m_5852_(ItemStack.f_41583_);
        if (taken.m_41619_()) {
            Out.line("craft", "nothing to take");
            return;
        }
        for (Item item : recipe.ingredients()) {
            for (int slot = 0; slot < pack.m_6643_(); slot++) {
                if (pack.m_8020_(slot).m_150930_(item)) {
                    pack.m_8020_(slot).m_41774_(1);
                    break;
                }
            }
        }
        Out.line("craft", "took " + id + " x" + taken.m_41613_());
        taken.m_41720_().m_7836_(taken, player.m_9236_(), player);
        pack.m_150079_(taken);
    }

    // The drop key: throws the held stack (or COUNT of it) in front of the player, as an item on the ground.
    private void drop(int count) {
        ServerPlayer player = session.player;
        ItemStack held = player.m_21120_(HAND);
        if (held.m_41619_()) return;
        player.m_36176_(held.m_41620_(Math.min(count, held.m_41613_())), true);
        if (held.m_41619_()) player.m_21008_(HAND, ItemStack.f_41583_);
    }

    // Right click in the air: the held item's own use.
    private void useItem() {
        ServerPlayer player = session.player;
        ItemStack stack = player.m_21120_(HAND);
        if (stack.m_41619_()) return;
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(player.m_9236_(), player, HAND);
        if (result.m_19095_() != stack) player.m_21008_(HAND, result.m_19095_());
    }

    // Right click on an entity: Forge's EntityInteract, the entity's own interaction, then the held item's.
    private void useOnEntity(Entity target) {
        ServerPlayer player = session.player;
        if (Session.post(new PlayerInteractEvent.EntityInteract(player, HAND, target))) return;
        InteractionResult result = target.m_6096_(player, HAND);
        if (result.m_19077_()) return;
        ItemStack stack = player.m_21120_(HAND);
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            result = stack.m_41720_().m_6880_(stack, player, living, HAND);
            if (result.m_19077_()) return;
        }
        useItem();
    }

    // Right click on the top face of a block: Forge's RightClickBlock, then the held item used on the block.
    private void useOnBlock(BlockPos pos) {
        ServerPlayer player = session.player;
        Direction face = Direction.UP;
        if (Session.post(new PlayerInteractEvent.RightClickBlock(player, HAND, pos, face))) return;
        ItemStack stack = player.m_21120_(HAND);
        if (stack.m_41619_()) return;
        Vec3 hit = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D);
        UseOnContext context = new UseOnContext(player, HAND, new BlockHitResult(hit, face, pos, false));
        Item item = stack.m_41720_();
        InteractionResult result = item.m_6225_(context);
        if (item instanceof net.minecraft.world.item.BlockItem)
            Out.line("block", BuiltInRegistries.f_257033_.m_7981_(item) + (result.m_19077_() ? " placed" : " not placed"));
        if (!result.m_19077_()) useItem();
    }

    // A left click on an entity: Forge's AttackEntityEvent, then a player attack with the attack damage.
    private void attack(Entity target) {
        ServerPlayer player = session.player;
        if (Session.post(new AttackEntityEvent(player, target))) return;
        float damage = (float) player.m_21133_(Attributes.f_22281_);
        target.m_6469_(player.m_269291_().m_269075_(player), damage);
    }

    // Breaking a block: Forge's LeftClickBlock and BreakEvent, then the block is destroyed (no drops in creative).
    private void breakBlock(BlockPos pos) {
        ServerPlayer player = session.player;
        ServerLevel level = session.level();
        String block = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()) + " at " + place(pos);
        // A block whose destroy time is negative (unbreakable) can't be broken outside creative.
        boolean unbreakable = !player.m_7500_() && level.m_8055_(pos).m_60734_().properties().destroyTime() < 0;
        if (Session.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START))
                || unbreakable
                || ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos) == -1) {
            Out.line("block", block + " stays");
            return;
        }
        level.m_46953_(pos, !player.m_7500_(), player);
        Out.line("block", "broke " + block);
    }

    private static String place(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    // Walking through a portal into another dimension (a level id such as jerry:catacombs or minecraft:overworld).
    private void travel(String id) {
        ResourceLocation key = new ResourceLocation(id);
        ServerLevel destination = null;
        for (ServerLevel level : session.server.m_129785_())
            if (level.m_46472_().m_135782_().equals(key)) destination = level;
        if (destination == null) throw new UsageException("no dimension " + key);
        session.player.changeDimension(destination, null);
    }

    // TNT going off at a block: Forge's Detonate lists the solid blocks within the radius, and those left in the
    // list are destroyed.
    private void explode(BlockPos center, int radius) {
        ServerLevel level = session.level();
        List<BlockPos> blocks = new java.util.ArrayList<>();
        for (BlockPos pos : BlockPos.m_121976_(center.m_123341_() - radius, center.m_123342_() - radius,
                center.m_123343_() - radius, center.m_123341_() + radius, center.m_123342_() + radius, center.m_123343_() + radius))
            if (pos.m_123331_(center) <= radius * radius && !level.m_8055_(pos).m_60795_()) blocks.add(pos.m_7949_());
        List<Entity> entities = new java.util.ArrayList<>(level.m_6249_(null,
                new net.minecraft.world.phys.AABB(center).m_82400_(radius), e -> true));
        Session.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(level, blocks, entities));
        for (BlockPos pos : blocks) level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        Out.line("block", "explosion at " + place(center) + " destroyed " + blocks.size() + " blocks");
    }

    // A powered piston at pos facing the direction: Forge's Pre event, then the line of up to 12 blocks in front
    // is pushed one step when the block after it is free.
    private void piston(BlockPos pos, Direction facing) {
        ServerLevel level = session.level();
        if (Session.post(new net.minecraftforge.event.level.PistonEvent.Pre(level, pos, facing,
                net.minecraftforge.event.level.PistonEvent.PistonMoveType.EXTEND))) {
            Out.line("block", "piston at " + place(pos) + " did not move");
            return;
        }
        int count = 0;
        while (count < 12 && !level.m_8055_(pos.m_5484_(facing, count + 1)).m_60795_()) count++;
        if (!level.m_8055_(pos.m_5484_(facing, count + 1)).m_60795_()) {
            Out.line("block", "piston at " + place(pos) + " is blocked");
            return;
        }
        for (int i = count; i >= 1; i--) {
            level.m_7731_(pos.m_5484_(facing, i + 1), level.m_8055_(pos.m_5484_(facing, i)), 3);
            level.m_7731_(pos.m_5484_(facing, i), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
        Out.line("block", "piston at " + place(pos) + " pushed " + count + " blocks");
    }

    private static Direction direction(String name) {
        for (Direction direction : Direction.values())
            if (direction.name().equalsIgnoreCase(name)) return direction;
        throw new UsageException("not a direction: " + name + " (up, down, north, south, west, east)");
    }

    // A key mapping pressed or released, then Forge's key (or mouse button) event.
    private void key(String name, boolean down) {
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping == null) {
            StringBuilder names = new StringBuilder();
            for (KeyMapping known : KeyMapping.all()) names.append(' ').append(known.name());
            throw new UsageException("no key mapping " + name + " (known:" + names + ")");
        }
        mapping.m_7249_(down);
        int action = down ? 1 : 0;
        if (mapping.type() == InputConstants.Type.MOUSE) Session.post(new InputEvent.MouseButton.Post(mapping.code(), action, 0));
        else Session.post(new InputEvent.Key(mapping.code(), 0, action, 0));
    }

    // Typing a command into the chat box: the completions its suggestion list shows for the text so far
    // (in quotes when it ends with a space: .suggest "/jerry scene ").
    private void suggest(String text) {
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1);
        if (!text.startsWith("/")) throw new UsageException("usage: .suggest /COMMAND TEXT (in quotes to end with a space)");
        com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher =
                session.server.m_129892_().m_82094_();
        String command = text.substring(1);
        com.mojang.brigadier.suggestion.Suggestions found = dispatcher.getCompletionSuggestions(dispatcher.parse(command,
                net.minecraft.commands.CommandSourceStack.forPlayer(session.player, Session.HOST_PERMISSION))).join();
        StringBuilder line = new StringBuilder();
        for (com.mojang.brigadier.suggestion.Suggestion suggestion : found.getList()) line.append(' ').append(suggestion.getText());
        Out.line("suggest", found.isEmpty() ? "(none)" : line.substring(1));
    }

    // --- what the player sees ---

    private void look() {
        ServerPlayer player = session.player;
        for (Entity entity : session.around(LOOK_RADIUS)) {
            ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            String owner = "-";
            String tamed = "-";
            if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
                ServerPlayer known = session.server.m_6846_().m_11259_(ownable.m_21805_());
                owner = known != null ? known.m_36316_().getName() : ownable.m_21805_().toString();
            }
            if (entity instanceof TamableAnimal animal) tamed = animal.m_21824_() ? "yes" : "no";
            Out.line("look", String.format(Locale.ROOT, "%d %s \"%s\" at %.1f %.1f %.1f owner=%s tamed=%s%s%s",
                    entity.m_19879_(), type == null ? entity.getClass().getSimpleName() : type,
                    entity.m_7755_().getString(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    owner, tamed, entity == player ? pose(player) : state(entity), entity == player ? " (you)" : ""));
        }
        // What the player carries: each filled slot (0-35 the main inventory, 36-39 the armor feet to head, 40 the off hand).
        StringBuilder carried = new StringBuilder();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) carried.append(' ').append(slot).append('=')
                    .append(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())).append(" x").append(stack.m_41613_());
        }
        Out.line("look", "inventory:" + (carried.length() == 0 ? " empty" : carried));
        // Where the last drawn frame's camera stood, and the water tint there.
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91063_ != null && game.f_91073_ != null) {
            Vec3 eye = game.f_91063_.m_109153_().m_90583_();
            int water = net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(game.f_91073_, BlockPos.m_274446_(eye));
            Out.line("look", String.format(Locale.ROOT, "camera at %.2f %.2f %.2f water #%06X",
                    eye.f_82479_, eye.f_82480_, eye.f_82481_, water));
            Out.line("look", String.format(Locale.ROOT, "view yaw=%.0f pitch=%.0f roll=%.0f fov=%.0f",
                    session.viewYaw, session.viewPitch, session.viewRoll, session.viewFov));
        }
        // The block entities the last frame drew; a chest with how far its lid is open, as the frame reads it.
        if (session.client != null)
            for (BlockEntity drawn : session.client.drawn) {
                BlockPos at = drawn.m_58899_();
                Out.line("look", String.format(Locale.ROOT, "block %s at %d %d %d%s",
                        BuiltInRegistries.f_257049_.m_7981_(drawn.m_58903_()), at.m_123341_(), at.m_123342_(), at.m_123343_(),
                        drawn instanceof ChestBlockEntity chest ? String.format(Locale.ROOT, " lid=%.2f", chest.getOpenNess(1.0F)) : ""));
            }
        Screen screen = Minecraft.m_91087_().f_91080_;
        Out.line("look", "screen: " + (screen == null ? "none" : Screen.describe(screen)));
    }

    // What a creature is doing: its facing, sitting, a pose other than standing, and what it holds in its mouth or hand.
    // The player's pose when not standing (e.g. held low in the swimming pose).
    private static String pose(Entity entity) {
        return entity.m_20089_() == Pose.STANDING ? "" : " pose=" + entity.m_20089_().name().toLowerCase(Locale.ROOT);
    }

    private static String state(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return "";
        StringBuilder state = new StringBuilder(String.format(Locale.ROOT, " yaw=%.0f", Mth.m_14177_(living.m_146908_())));
        if (living instanceof TamableAnimal animal && animal.m_21825_()) state.append(" sitting");
        state.append(pose(living));
        ItemStack held = living.m_21205_();
        if (!held.m_41619_()) state.append(" holding=").append(BuiltInRegistries.f_257033_.m_7981_(held.m_41720_())).append(" x").append(held.m_41613_());
        // An animated creature: the animation controllers registered for it (once the client has drawn it).
        if (living instanceof com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable animated) {
            var manager = animated.getAnimatableInstanceCache().existing(living.m_19879_());
            state.append(" controllers=").append(manager == null || manager.getAnimationControllers().isEmpty()
                    ? "none" : String.join(",", manager.getAnimationControllers().keySet()));
        }
        return state.toString();
    }

    // Draws the HUD overlays and the open screen once into a recording GuiGraphics and prints what was drawn.
    private void screen() {
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = Session.drawGui(minecraft);
        Screen screen = minecraft.f_91080_;
        Out.line("screen", screen == null ? "no screen open" : Screen.describe(screen));
        for (String text : graphics.strings()) Out.line("screen", "text " + text);
        for (AbstractWidget widget : graphics.widgets()) Out.line("screen", "widget " + describe(widget));
        for (String note : graphics.notes()) Out.line("screen", "overlay " + note);
    }

    private static String describe(AbstractWidget widget) {
        String shown = widget instanceof EditBox box ? " [" + box.displayed() + "]" : "";
        return widget.getClass().getSimpleName() + " \"" + widget.m_6035_().getString() + "\"" + shown
                + (widget.f_93623_ ? "" : " (inactive)");
    }

    // A click in the middle of the open screen's widget with that text (exact, else the first containing it).
    private void click(String text) {
        Screen screen = openScreen();
        List<AbstractWidget> widgets = screen.widgets();
        AbstractWidget found = null;
        for (AbstractWidget widget : widgets)
            if (widget.m_6035_().getString().strip().equalsIgnoreCase(text)) {
                found = widget;
                break;
            }
        if (found == null)
            for (AbstractWidget widget : widgets)
                if (widget.m_6035_().getString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    found = widget;
                    break;
                }
        if (found == null) {
            StringBuilder names = new StringBuilder();
            for (AbstractWidget widget : widgets) names.append(" \"").append(widget.m_6035_().getString()).append('"');
            throw new UsageException("no widget \"" + text + "\" on " + Screen.describe(screen) + " (widgets:" + names + ")");
        }
        screen.m_6375_(found.m_252754_() + found.m_5711_() / 2.0D, found.m_252907_() + found.m_93694_() / 2.0D, 0);
    }

    // Typing into the open screen's focused field, one character at a time.
    private void type(String text) {
        Screen screen = openScreen();
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
    }

    // Escape: closes (or steps back from) the open screen; with none open it opens the pause menu.
    private void escape() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7933_(256, 0, 0);
        else minecraft.m_91358_(false);
    }

    private static Screen openScreen() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) throw new UsageException("no screen is open");
        return screen;
    }

    // --- reading arguments ---

    // An entity by its id, or by its type (e.g. wolf, jerry:jerry): the nearest one of that type within look range.
    private Entity entity(String id) {
        if (!id.matches("-?\\d+")) {
            ResourceLocation type = new ResourceLocation(id);
            for (Entity near : session.around(LOOK_RADIUS).stream()
                    .sorted(java.util.Comparator.comparingDouble(e -> e.m_20280_(session.player))).toList())
                if (near != session.player && type.equals(BuiltInRegistries.f_256780_.m_7981_(near.m_6095_()))) return near;
            throw new UsageException("no " + type + " within " + (int) LOOK_RADIUS + " blocks (see .look)");
        }
        Entity entity = session.entity(integer(id));
        if (entity == null) throw new UsageException("no entity with id " + id + " (see .look)");
        return entity;
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) throw new UsageException("usage: " + usage);
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new UsageException("not a whole number: " + text);
        }
    }

    private static double coordinate(String text, double base) {
        try {
            return VanillaCommands.coordinate(text, base);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new UsageException("not a coordinate: " + text);
        }
    }

    private static boolean onOff(String text) {
        if (text.equals("on")) return true;
        if (text.equals("off")) return false;
        throw new UsageException("expected on or off, got " + text);
    }

    private static boolean downUp(String text) {
        if (text.equals("down")) return true;
        if (text.equals("up")) return false;
        throw new UsageException("expected down or up, got " + text);
    }
}
