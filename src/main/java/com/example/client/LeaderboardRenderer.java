/*
 * Draws a multi-block arcade leaderboard wall from its controller block. Each frame,
 * extractRenderState copies the block entity's non-empty boards into State: the current page, the
 * column count, the rows with resolved skins and rank-move records, and a marquee string. It also
 * stamps one wall-clock time t, which every animation reads. submit then computes a Layout from
 * State. It gathers player-head quads by skin texture and sends all background geometry as one
 * batch on the GLOW texture. After that it sends one batch per skin, and finally the text and item
 * icons. Two static maps, SKIN_CACHE keyed by player name and PAGE_TRACK keyed by block position,
 * are shared by every renderer instance.
 */
package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.block.LeaderboardBlock;
import com.example.block.entity.LeaderboardBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 电子榜单牌：使用 POLYGON_OFFSET + text(GLOW) 渲染路径，
 * 由控制方块绘制整面主题背景板与多列榜单：
 * 斑马纹、前三高亮、排名变动闪烁、轮播换页过渡。
 * 所有动画都基于 System.currentTimeMillis()，不依赖 partialTick。
 */
public class LeaderboardRenderer implements BlockEntityRenderer<LeaderboardBlockEntity, LeaderboardRenderer.State> {
    /**
     * grad samples this texture inside u 0.1–0.4, v 0.1–0.9, and dot samples the u 0.5–1.0 half,
     * so both quad kinds come from one texture and can share one batch.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/skee_glow.png");
    /**
     * ARGB colours for ranks 1–3, indexed by row index 0–2. They are used both for the highlight
     * bands and for the row text.
     */
    private static final int[] PODIUM = {0xFFFFD54F, 0xFFCFD8DC, 0xFFE0915A};
    /**
     * Caps colsFor and sizes State.icons. extractRenderState indexes icons[c] for every c < cols,
     * so cols must never exceed this value.
     */
    private static final int MAX_COLS = 4;
    /**
     * Duration of the page slide-in, the column stagger easing and the sweep line.
     */
    private static final long TRANSITION_MS = 450;
    /**
     * How long a row takes to slide from its previous rank slot to its new one.
     */
    private static final long MOVE_MS = 1300;
    /**
     * How long the move flash and the NEW/▲/★ badge stay on a row after its moveAt time.
     */
    private static final long NEW_HOLD_MS = 4000;

    /**
     * from is -2 when there is no move record, -1 for a new entry (which fades in and gets a NEW
     * badge), and otherwise the previous rank index. moveAt is in milliseconds and is compared
     * against State.t.
     */
    private record Row(String name, int score, Identifier skin, int from, long moveAt) {}

    /**
     * One column's board, rebuilt from scratch on every extract.
     */
    private static final class Panel {
        String game = "";
        String title = "";
        int accent;
        final List<Row> rows = new ArrayList<>();
    }

    /**
     * Per-frame snapshot filled by extractRenderState. When controller is false, submit reads
     * nothing else from it.
     */
    public static class State extends BlockEntityRenderState {
        boolean controller;
        float yRot;
        int w = 1, h = 1, theme, scope, rowsCfg;
        int cols = 1, page, pages;
        long t;
        /** 距上一次换页的毫秒数，用于过渡 */
        long pageAge;
        /**
         * Milliseconds until the next automatic page flip. It is Long.MAX_VALUE when a game is
         * focused or there is only one page, so the fade-out in submit never starts.
         */
        long pageLeft;
        /**
         * True when no board has any entries; submit then shows the empty message instead of
         * panels.
         */
        boolean empty;
        String marquee = "";
        final List<Panel> panels = new ArrayList<>();
        /**
         * One reusable item state per column slot. Each one is cleared on every extract before it
         * may be filled again.
         */
        final ItemStackRenderState[] icons = new ItemStackRenderState[MAX_COLS];

        public State() {
            for (int i = 0; i < MAX_COLS; i++) icons[i] = new ItemStackRenderState();
        }
    }

    private final Font font;
    private final ItemModelResolver itemModelResolver;

    public LeaderboardRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The board's quads stretch w by h blocks away from the controller, far beyond the
        // controller block itself.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    /** 自动行数：每格高约 5 行，随牌面扩高，最多 20 行 */
    private static int autoRows(int h) {
        // Gives 5 rows per block of height, capped at 20. For example, h=2 gives 10, h=5 gives 25
        // capped to 20, and h≤0 is treated as 1, giving 5.
        return Math.min(20, 5 * Math.max(1, h));
    }

    /** 自动分列：每列至少约 max(1.5, 0.9×高) 格宽，封顶 4 列且不超过游戏数。 */
    private static int colsFor(int w, int h, int games) {
        // For example, w=6, h=2 gives max(1.5, 1.8)=1.8, so floor(6/1.8)=3; with only 2 games the
        // result becomes 2. w=1, h=1 gives floor(1/1.5)=0, which is raised to 1. games=0 also
        // yields 1.
        int c = (int) Math.floor(w / Math.max(1.5, h * 0.9));
        return Math.max(1, Math.min(Math.min(MAX_COLS, c), Math.max(1, games)));
    }

    /**
     * 皮肤解析：玩家在线时取 PlayerInfo 的皮肤并缓存；不在线时先用缓存，
     * 否则用离线 UUID 推导的默认皮肤。
     */
    private static final Map<String, Identifier> SKIN_CACHE = new HashMap<>();

    /**
     * The lookup order is: online PlayerInfo (whose skin also refreshes the cache), then the
     * cached skin, then the default skin for the offline UUID derived from the name. The same name
     * therefore always falls back to the same default skin.
     */
    static Identifier skin(String name) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener conn = mc.getConnection();
        if (conn != null) {
            PlayerInfo info = conn.getPlayerInfo(name);
            if (info != null) {
                Identifier tex = info.getSkin().body().texturePath();
                SKIN_CACHE.put(name, tex);
                return tex;
            }
        }
        Identifier cached = SKIN_CACHE.get(name);
        if (cached != null) return cached;
        return DefaultPlayerSkin.get(UUIDUtil.createOfflinePlayerUUID(name)).body().texturePath();
    }

    /** 每个榜单（按方块坐标）上次的页码与换页时刻 */
    private static final Map<Long, long[]> PAGE_TRACK = new HashMap<>();

    @Override
    public void extractRenderState(LeaderboardBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // Lets the base implementation fill the inherited render-state fields before the
        // board-specific fields are set.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        state.controller = be.isController();
        state.panels.clear();
        // Only the controller draws the whole wall, so other blocks of the wall keep an empty
        // panel list.
        if (!state.controller) return;

        // Falls back to NORTH when the block state has no FACING property.
        Direction f = be.getBlockState().hasProperty(LeaderboardBlock.FACING)
                ? be.getBlockState().getValue(LeaderboardBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(f);
        state.t = System.currentTimeMillis();
        // Sizes are clamped to at least 1 so that layout, autoRows and colsFor always work with
        // positive dimensions.
        state.w = Math.max(1, be.wallW());
        state.h = Math.max(1, be.wallH());
        state.theme = be.theme();
        state.scope = be.scope();
        state.rowsCfg = be.rows();

        List<LeaderboardBlockEntity.Board> filled = new ArrayList<>();
        // Only boards with at least one entry take part in columns, pages and the marquee. This is
        // what lets the marquee read entries().get(0) without a check.
        for (LeaderboardBlockEntity.Board b : be.boards()) if (!b.entries().isEmpty()) filled.add(b);
        state.empty = filled.isEmpty();

        state.cols = colsFor(state.w, state.h, filled.size());
        // The cycle setting is in seconds, with a 1000 ms floor, so a cycle of 0 or below still
        // flips once per second.
        long cycleMs = Math.max(1000L, be.cycle() * 1000L);
        // Ceiling division. For example, 5 boards in 2 columns give 3 pages, and 0 boards still
        // give 1 page.
        state.pages = Math.max(1, (filled.size() + state.cols - 1) / state.cols);
        // The page comes from the wall clock rather than a counter, so it does not depend on when
        // rendering began. For example, with cycleMs=5000, pages=3 and t=12000,
        // page=(12000/5000)%3=2.
        int page = (int) ((state.t / cycleMs) % state.pages);
        String focus = be.focusGame();
        // A focus game pins the page that holds it and stops rotation. If several boards match,
        // the last one wins; if none match, the timed page stands.
        if (!focus.isEmpty()) {
            for (int i = 0; i < filled.size(); i++) {
                if (filled.get(i).game().equals(focus)) page = i / state.cols;
            }
        }
        state.page = page;

        // 换页过渡：记录上次页码，页码变化就重置 pageAge
        long[] track = PAGE_TRACK.computeIfAbsent(be.getBlockPos().asLong(), k -> new long[]{-1, 0});
        if (track[0] != page) {
            track[0] = page;
            track[1] = state.t;
        }
        // Once more than 512 boards are tracked, the map is emptied. The local track array still
        // serves this frame, but every board restarts its transition on its next frame.
        if (PAGE_TRACK.size() > 512) PAGE_TRACK.clear();
        state.pageAge = state.t - track[1];
        // For example, with cycleMs=5000 and t=12000, there are 5000-2000=3000 ms left.
        state.pageLeft = (focus.isEmpty() && state.pages > 1) ? (cycleMs - state.t % cycleMs) : Long.MAX_VALUE;

        // A positive configured row count overrides the height-based automatic count. layout may
        // still cut rows further to fit the space.
        int rowsWanted = state.rowsCfg > 0 ? state.rowsCfg : autoRows(state.h);
        for (int c = 0; c < state.cols; c++) {
            // Columns past the last filled board only clear their icon. Because the skip only
            // happens once idx runs past the list, panels[c] always matches icons[c], but
            // panels.size() can be less than cols.
            int idx = page * state.cols + c;
            state.icons[c].clear();
            if (idx >= filled.size()) continue;
            LeaderboardBlockEntity.Board b = filled.get(idx);
            Panel p = new Panel();
            p.game = b.game();
            p.title = LeaderboardStyle.title(b.game());
            p.accent = LeaderboardStyle.accent(b.game());
            for (int i = 0; i < b.entries().size() && i < rowsWanted; i++) {
                ScoreEntry e = b.entries().get(i);
                // Move records are keyed as "game|name".
                LeaderboardBlockEntity.Move m = be.moves().get(b.game() + "|" + e.name());
                p.rows.add(new Row(e.name(), e.score(), skin(e.name()),
                        m == null ? -2 : m.from(), m == null ? 0 : m.atMs()));
            }
            state.panels.add(p);
            // Resolves the game's icon item into this column's slot, in the GUI display context.
            itemModelResolver.updateForTopItem(state.icons[c], LeaderboardStyle.icon(b.game()),
                    ItemDisplayContext.GUI, be.getLevel(), null, 0);
        }

        // 底部滚动条：★ 标题 ★ 范围 ★ 游戏: 冠军 分数 ★ …
        StringBuilder mq = new StringBuilder();
        // Builds: ★ title ★ scope ★, then "game: leader score ★" for each filled board, with the
        // empty notice appended when there are none.
        mq.append("★ ").append(Component.translatable("minigamesarcade.leaderboard.marquee").getString())
          .append("  ★  ").append(LeaderboardStyle.scopeLabel(state.scope)).append("  ★  ");
        for (LeaderboardBlockEntity.Board b : filled) {
            ScoreEntry top = b.entries().get(0);
            mq.append(LeaderboardStyle.title(b.game())).append(": ").append(top.name()).append(' ')
              .append(LeaderboardStyle.formatScore(b.game(), top.score())).append("  ★  ");
        }
        if (filled.isEmpty()) mq.append(Component.translatable("minigamesarcade.leaderboard.empty_marquee").getString()).append("  ★  ");
        state.marquee = mq.toString();
    }

    private static void rect(PoseStack.Pose pose, VertexConsumer vc,
                             float x0, float y0, float x1, float y1, float z, int color) {
        // A solid quad is just a gradient with the same colour at all four corners.
        grad(pose, vc, x0, y0, x1, y1, z, color, color, color, color);
    }

    /**
     * Corners go counter-clockwise from (x0,y0), bottom-left. 0x00F000F0 packs the maximum block
     * and sky light, so the board looks equally bright in any surroundings.
     */
    private static void grad(PoseStack.Pose pose, VertexConsumer vc,
                             float x0, float y0, float x1, float y1, float z,
                             int bl, int br, int tr, int tl) {
        int light = 0x00F000F0;
        vc.addVertex(pose, x0, y0, z).setColor(bl).setUv(0.1f, 0.9f).setLight(light);
        vc.addVertex(pose, x1, y0, z).setColor(br).setUv(0.4f, 0.9f).setLight(light);
        vc.addVertex(pose, x1, y1, z).setColor(tr).setUv(0.4f, 0.1f).setLight(light);
        vc.addVertex(pose, x0, y1, z).setColor(tl).setUv(0.1f, 0.1f).setLight(light);
    }

    /** 中心/半径的发光小点 */
    private static void dot(PoseStack.Pose pose, VertexConsumer vc,
                            float cx, float cy, float r, float z, int color) {
        int light = 0x00F000F0;
        vc.addVertex(pose, cx - r, cy - r, z).setColor(color).setUv(0.5f, 1.0f).setLight(light);
        vc.addVertex(pose, cx + r, cy - r, z).setColor(color).setUv(1.0f, 1.0f).setLight(light);
        vc.addVertex(pose, cx + r, cy + r, z).setColor(color).setUv(1.0f, 0.0f).setLight(light);
        vc.addVertex(pose, cx - r, cy + r, z).setColor(color).setUv(0.5f, 0.0f).setLight(light);
    }

    /**
     * Scales the colour's existing alpha rather than replacing it, and clamps the result to 0–255.
     * For example, alpha 0xFF at a=0.5 gives 128, and alpha 0x60 at a=1 stays 0x60.
     */
    private static int alpha(int color, float a) {
        int base = (color >>> 24) & 0xFF;
        return ArcadeFrame.withAlpha(color & 0xFFFFFF, Math.max(0, Math.min(255, Math.round(base * a))));
    }

    /**
     * Cubic ease-out with its input clamped to 0–1, so negative ages give 0. For example, t=0.5
     * gives 1-0.125=0.875.
     */
    private static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * All values are in block units after the translate in submit: x runs from -0.5 to w-0.5 and y
     * from 0 to h.
     */
    private record Layout(float x0, float x1, float y0, float y1, float pad, float headerH, float subH, float marqueeH,
                          float contentTop, float contentBottom, int rows, float rowH, float colW, float colGap) {
        float colX(int c) {
            return x0 + pad + c * (colW + colGap);
        }
    }

    /**
     * Header, subtitle and marquee heights grow with height only up to 4 blocks. For example, with
     * h=1 and cols=1: headerH=0.17 and marqueeH=0.075, so contentTop=1-0.045-0.17-0.02=0.765 and
     * contentBottom=0.14, giving contentH=0.625. floor(0.625/0.07)=8 would allow 8 rows, but
     * autoRows(1)=5 wins, so rowH=0.125.
     */
    private Layout layout(State s) {
        float x0 = -0.5f, x1 = -0.5f + s.w, y0 = 0, y1 = s.h;
        // 安全区：外框发光带 + 圆点 + 滚动条不能压住内容
        int hh = Math.min(4, s.h);
        float pad = 0.045f;
        float headerH = s.cols == 1 ? 0.17f + 0.05f * (hh - 1) : 0.13f + 0.04f * (hh - 1);
        float subH = s.cols > 1 ? 0.09f + 0.02f * (hh - 1) : 0;
        float marqueeH = 0.075f + 0.02f * (hh - 1);
        float gap = 0.02f;
        float contentTop = y1 - pad - headerH - gap - (s.cols > 1 ? subH + gap : 0);
        float contentBottom = y0 + pad + marqueeH + gap;
        float contentH = Math.max(0.1f, contentTop - contentBottom);
        int wanted = s.rowsCfg > 0 ? s.rowsCfg : autoRows(s.h);
        // Each row is kept at least 0.07 units tall, which can cut a configured row count.
        int rows = Math.max(1, Math.min(wanted, (int) Math.floor(contentH / 0.07f)));
        float rowH = contentH / rows;
        float colGap = 0.06f;
        // For example, w=1 and cols=1 give colW=1-0.09=0.91.
        float colW = (x1 - x0 - 2 * pad - (s.cols - 1) * colGap) / s.cols;
        return new Layout(x0, x1, y0, y1, pad, headerH, subH, marqueeH, contentTop, contentBottom, rows, rowH, colW, colGap);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!s.controller) return;

        poseStack.pushPose();
        poseStack.translate(0.5f, 0, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot + 180f));
        // 贴在方块的正面
        poseStack.translate(0, 0, -0.373f);

        Layout L = layout(s);
        LeaderboardStyle.Theme th = LeaderboardStyle.theme(s.theme);

        // 换页过渡：换页后 TRANSITION_MS 内从右侧滑入 + 淡入；换页前 300ms 淡出
        float pageIn = ease((float) s.pageAge / TRANSITION_MS);
        float pageOut = s.pageLeft < 300 ? s.pageLeft / 300f : 1f;
        float contentA = Math.min(pageIn, pageOut);

        // 预收集所有玩家头（按皮肤贴图分组）
        Map<Identifier, List<float[]>> heads = new LinkedHashMap<>();
        if (!s.empty) {
            for (int c = 0; c < s.panels.size(); c++) {
                collectHeads(s, L, c, contentA, heads);
            }
        }

        // Every background quad shares the GLOW texture in this one callback. Layers are separated
        // by small z steps: background 0, scanlines 0.0005, glow 0.001 and up to 0.006 for the
        // sweep line.
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            drawFrame(s, L, th, pose, vc);
            drawHeaderBg(s, L, th, pose, vc);
            if (!s.empty) {
                for (int c = 0; c < s.panels.size(); c++) {
                    drawPanelBg(s, L, th, c, contentA, pose, vc);
                }
                // 换页扫描线：切换瞬间一道竖向光带从左扫到右
                if (s.pageAge < TRANSITION_MS && s.pages > 1) {
                    float wx = L.x0 + (L.x1 - L.x0) * pageIn;
                    rect(pose, vc, wx - 0.012f, L.contentBottom, wx + 0.012f, L.contentTop + 0.02f, 0.006f,
                            alpha(th.frameB(), 1f - pageIn));
                }
            }
            // 底部滚动条底板 + 上沿发光线
            rect(pose, vc, L.x0 + L.pad, L.y0 + L.pad, L.x1 - L.pad, L.y0 + L.pad + L.marqueeH, 0.002f, 0xFF05030A);
            rect(pose, vc, L.x0 + L.pad, L.y0 + L.pad + L.marqueeH, L.x1 - L.pad, L.y0 + L.pad + L.marqueeH + 0.006f,
                    0.003f, alpha(th.frameA(), 0.7f));
        });

        // Each quad draws the 8×8 face region of the skin at u=v=0.125 and the outer layer at u
        // 0.625 one z step in front. The outer layer is 1.12× larger and shifted by 6% of the head
        // size, so it stays centred over the face. Each q entry is {x, y, size, 0, alpha}.
        for (Map.Entry<Identifier, List<float[]>> e : heads.entrySet()) {
            List<float[]> quads = e.getValue();
            collector.submitCustomGeometry(poseStack, RenderTypes.text(e.getKey()), (pose, vc) -> {
                for (float[] q : quads) {
                    headQuad(pose, vc, q[0], q[1], q[2], q[3], 0.005f, q[4], 0.125f, 0.125f);
                    headQuad(pose, vc, q[0] - q[2] * 0.06f, q[1] - q[2] * 0.06f, q[2] * 1.12f, q[3], 0.0056f, q[4],
                            0.625f, 0.125f);
                }
            });
        }

        // Text is sent after all geometry so that it sits on its own layer at z 0.007.
        drawHeaderText(s, L, th, poseStack, collector);
        if (s.empty) {
            // The empty notice alternates between full and half alpha every 600 ms.
            boolean blink = (s.t / 600) % 2 == 0;
            float cy = (L.contentTop + L.contentBottom) / 2f;
            // Scale is limited by height (0.012 per block, up to 3 blocks) and by 80% of the wall
            // width. The width is measured on the fixed string "NO SCORES YET", not on the
            // translated text.
            float sc = Math.min(0.012f * Math.min(s.h, 3), (L.x1 - L.x0) * 0.8f / Math.max(1, font.width("NO SCORES YET")));
            text(poseStack, collector, Component.translatable("minigamesarcade.leaderboard.empty").getString(),
                    (L.x0 + L.x1) / 2f, cy + 0.04f, sc, blink ? th.text() : alpha(th.text(), 0.5f), 0, true);
            text(poseStack, collector, Component.translatable("minigamesarcade.leaderboard.empty_hint").getString(),
                    (L.x0 + L.x1) / 2f, cy - 0.08f, sc * 0.6f, th.frameB(), 0, true);
        } else {
            for (int c = 0; c < s.panels.size(); c++) {
                drawPanelText(s, L, th, c, contentA, poseStack, collector);
            }
        }
        drawMarquee(s, L, th, poseStack, collector);
        drawIcons(s, L, poseStack, collector);

        poseStack.popPose();
    }

    /**
     * One skin region spans 1/8 of the texture in both u and v. The vertex colour is white, so
     * only the alpha a changes the look.
     */
    private static void headQuad(PoseStack.Pose pose, VertexConsumer vc,
                                 float x, float y, float size, float unused, float z, float a, float u0, float v0) {
        int light = 0x00F000F0;
        int col = ArcadeFrame.withAlpha(0xFFFFFF, Math.round(255f * a));
        float u1 = u0 + 0.125f, v1 = v0 + 0.125f;
        vc.addVertex(pose, x, y, z).setColor(col).setUv(u0, v1).setLight(light);
        vc.addVertex(pose, x + size, y, z).setColor(col).setUv(u1, v1).setLight(light);
        vc.addVertex(pose, x + size, y + size, z).setColor(col).setUv(u1, v0).setLight(light);
        vc.addVertex(pose, x, y + size, z).setColor(col).setUv(u0, v0).setLight(light);
    }

    /** 深色渐变底 + 扫描线 + 霓虹边框，流光圆点沿外框循环。 */
    private void drawFrame(State s, Layout L, LeaderboardStyle.Theme th,
                           PoseStack.Pose pose, VertexConsumer vc) {
        long t = s.t;
        // 深色底 + 纵向渐变
        grad(pose, vc, L.x0, L.y0, L.x1, L.y1, 0f, th.bg(), th.bg(), th.bg2(), th.bg2());
        // 横向细扫描线
        int lines = Math.min(80, s.h * 20);
        for (int i = 0; i < lines; i++) {
            float y = L.y0 + (i + 0.5f) * (L.y1 - L.y0) / lines;
            rect(pose, vc, L.x0, y, L.x1, y + 0.003f, 0.0005f, 0x10000000);
        }

        // The frame colour swings between frameA and frameB with a period of 2π·600 ≈ 3.8 s.
        float pulse = (float) (0.5 + 0.5 * Math.sin(t / 600.0));
        int frame = ArcadeFrame.lerpColor(th.frameA(), th.frameB(), pulse);
        float ft = 0.022f;
        // 外框发光：四条更宽更淡的带晕
        float gl = 0.05f;
        int glow = alpha(frame, 0.25f);
        rect(pose, vc, L.x0, L.y1 - gl, L.x1, L.y1, 0.001f, glow);
        rect(pose, vc, L.x0, L.y0, L.x1, L.y0 + gl, 0.001f, glow);
        rect(pose, vc, L.x0, L.y0, L.x0 + gl, L.y1, 0.001f, glow);
        rect(pose, vc, L.x1 - gl, L.y0, L.x1, L.y1, 0.001f, glow);
        // 实线框
        rect(pose, vc, L.x0 + 0.01f, L.y1 - 0.01f - ft, L.x1 - 0.01f, L.y1 - 0.01f, 0.003f, frame);
        rect(pose, vc, L.x0 + 0.01f, L.y0 + 0.01f, L.x1 - 0.01f, L.y0 + 0.01f + ft, 0.003f, frame);
        rect(pose, vc, L.x0 + 0.01f, L.y0 + 0.01f, L.x0 + 0.01f + ft, L.y1 - 0.01f, 0.003f, frame);
        rect(pose, vc, L.x1 - 0.01f - ft, L.y0 + 0.01f, L.x1 - 0.01f, L.y1 - 0.01f, 0.003f, frame);

        // 流光圆点环绕外框一周
        float w = L.x1 - L.x0 - 0.04f, h = L.y1 - L.y0 - 0.04f;
        float per = 2 * (w + h);
        int n = Math.max(12, (int) (per / 0.11f));
        int head = (int) ((t / 70) % n);
        for (int i = 0; i < n; i++) {
            float d = per * i / n;
            float x, y;
            if (d < w) {
                x = L.x0 + 0.02f + d;
                y = L.y1 - 0.02f;
            } else if (d < w + h) {
                x = L.x1 - 0.02f;
                y = L.y1 - 0.02f - (d - w);
            } else if (d < 2 * w + h) {
                x = L.x1 - 0.02f - (d - w - h);
                y = L.y0 + 0.02f;
            } else {
                x = L.x0 + 0.02f;
                y = L.y0 + 0.02f + (d - 2 * w - h);
            }
            // dist counts how many positions a dot lies behind the head. The four dots just behind
            // it blend from white toward frameB. Separately, every sixth dot lights up, and which
            // set of sixth dots is lit changes every 400 ms.
            int dist = Math.floorMod(head - i, n);
            boolean lit = dist < 4 || i % 6 == (int) ((t / 400) % 6);
            int c = lit ? ArcadeFrame.lerpColor(0xFFFFFFFF, th.frameB(), dist / 4f) : alpha(th.frameA(), 0.35f);
            dot(pose, vc, x, y, lit ? 0.016f : 0.011f, 0.004f, c);
        }
    }

    /** 标题区铭牌底：渐变带 + 扫光（单列用该游戏主色，否则用主题框色）。 */
    private void drawHeaderBg(State s, Layout L, LeaderboardStyle.Theme th,
                              PoseStack.Pose pose, VertexConsumer vc) {
        float hx0 = L.x0 + L.pad, hx1 = L.x1 - L.pad;
        float hy1 = L.y1 - L.pad, hy0 = hy1 - L.headerH;
        int accent = s.cols == 1 && !s.panels.isEmpty() ? s.panels.get(0).accent : th.frameA();
        grad(pose, vc, hx0, hy0, hx1, hy1, 0.0015f,
                alpha(accent, 0.15f), alpha(accent, 0.15f), alpha(accent, 0.45f), alpha(accent, 0.45f));

        // 铭牌扫光：每 3 秒一道白光从左扫到右
        float sweep = ((s.t % 3000) / 3000f) * 1.6f - 0.3f;
        float sx = hx0 + (hx1 - hx0) * sweep;
        float sw = (hx1 - hx0) * 0.12f;
        if (sx + sw > hx0 && sx - sw < hx1) {
            float a0 = Math.max(hx0, sx - sw), a1 = Math.min(hx1, sx + sw);
            grad(pose, vc, a0, hy0, Math.min(a1, sx), hy1, 0.002f, 0x00FFFFFF, 0x30FFFFFF, 0x30FFFFFF, 0x00FFFFFF);
            if (a1 > sx) grad(pose, vc, Math.max(a0, sx), hy0, a1, hy1, 0.002f, 0x30FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x30FFFFFF);
        }
        // 铭牌下沿发光线
        rect(pose, vc, hx0, hy0 - 0.006f, hx1, hy0, 0.0025f, alpha(accent, 0.9f));

        // 标题区闪烁的微粒
        for (int i = 0; i < 6 + s.w * 2; i++) {
            long seed = i * 0x9E3779B1L;
            float x = hx0 + (Math.floorMod(seed, 1000) / 1000f) * (hx1 - hx0);
            float y = hy0 + (Math.floorMod(seed >> 10, 1000) / 1000f) * L.headerH;
            // A sparkle only shows while its sine exceeds 0.6. Its alpha ramps as (tw-0.6)·2.5,
            // from 0 up to 1.
            float tw = (float) Math.max(0, Math.sin(s.t / 300.0 + i * 1.7));
            if (tw > 0.6f) dot(pose, vc, x, y, 0.008f + 0.008f * tw, 0.0028f, alpha(0xFFFFFFFF, (tw - 0.6f) * 2.5f));
        }

        // 多列：每列小标题一条细带
        if (s.cols > 1) {
            for (int c = 0; c < s.panels.size(); c++) {
                Panel p = s.panels.get(c);
                float cx0 = L.colX(c);
                float top = hy0 - 0.02f, bot = top - L.subH;
                grad(pose, vc, cx0, bot, cx0 + L.colW, top, 0.0015f,
                        alpha(p.accent, 0.12f), alpha(p.accent, 0.12f), alpha(p.accent, 0.35f), alpha(p.accent, 0.35f));
                rect(pose, vc, cx0, bot - 0.004f, cx0 + L.colW, bot, 0.0025f, alpha(p.accent, 0.8f));
            }
        }
    }

    /** 第 rank 行槽位的底边 y */
    private float rowY(Layout L, int rank) {
        // Rank 0 is the top slot: its bottom edge is one rowH below contentTop.
        return L.contentTop - (rank + 1) * L.rowH;
    }

    /** 收集一列里所有可见行的头像，按皮肤贴图分组放进 {@code heads}。 */
    private void collectHeads(State s, Layout L, int c, float contentA,
                              Map<Identifier, List<float[]>> heads) {
        Panel p = s.panels.get(c);
        // Column c starts 90·c ms later and slides in from 0.25·colW to the right; right after a
        // flip, column 2 sits at the full offset. The same formula appears in drawPanelBg and
        // drawPanelText and must stay identical in all three, or heads will drift away from their
        // rows.
        float slide = (1f - ease((float) (s.pageAge - c * 90L) / TRANSITION_MS)) * 0.25f * L.colW;
        float cx0 = L.colX(c) + slide;
        for (int i = 0; i < p.rows.size() && i < L.rows; i++) {
            Row r = p.rows.get(i);
            float y = animY(s, L, r, i);
            float a = contentA * rowAlpha(s, r);
            // The head is 78% of the row height, centred vertically in the row and placed just
            // right of the rank column.
            float hs = L.rowH * 0.78f;
            float hx = cx0 + rankW(L);
            heads.computeIfAbsent(r.skin(), k -> new ArrayList<>())
                    .add(new float[]{hx, y + (L.rowH - hs) / 2f, hs, 0, a});
        }
    }

    /** 一列内容区：斑马纹 + 行入场滑动 + 前三烫金 + 排名变动闪烁。 */
    private void drawPanelBg(State s, Layout L, LeaderboardStyle.Theme th, int c, float contentA,
                             PoseStack.Pose pose, VertexConsumer vc) {
        Panel p = s.panels.get(c);
        float slide = (1f - ease((float) (s.pageAge - c * 90L) / TRANSITION_MS)) * 0.25f * L.colW;
        float cx0 = L.colX(c) + slide;
        float cx1 = cx0 + L.colW;

        // 斑马纹（按行槽位编号）
        for (int i = 0; i < L.rows; i++) {
            float y = rowY(L, i);
            if (i % 2 == 1) rect(pose, vc, cx0, y, cx1, y + L.rowH, 0.0015f, alpha(th.stripe(), contentA));
        }

        for (int i = 0; i < p.rows.size() && i < L.rows; i++) {
            Row r = p.rows.get(i);
            float y = animY(s, L, r, i);
            float a = contentA * rowAlpha(s, r);

            // 前三：烫金高亮带 + 扫光
            if (i < 3) {
                int pc = PODIUM[i];
                grad(pose, vc, cx0, y + 0.004f, cx1, y + L.rowH - 0.004f, 0.002f,
                        alpha(pc, 0.55f * a), alpha(pc, 0.12f * a), alpha(pc, 0.12f * a), alpha(pc, 0.55f * a));
                // 缓慢扫光：每行相位错开
                float sh = ((s.t + i * 400L) % 2600) / 2600f * 1.5f - 0.25f;
                float sx = cx0 + (cx1 - cx0) * sh;
                float sw = L.colW * 0.08f;
                if (sx - sw > cx0 && sx + sw < cx1) {
                    grad(pose, vc, sx - sw, y + 0.004f, sx, y + L.rowH - 0.004f, 0.0025f,
                            0x00000000, alpha(0x60FFFFFF, a), alpha(0x60FFFFFF, a), 0x00000000);
                    grad(pose, vc, sx, y + 0.004f, sx + sw, y + L.rowH - 0.004f, 0.0025f,
                            alpha(0x60FFFFFF, a), 0x00000000, 0x00000000, alpha(0x60FFFFFF, a));
                }
            }

            // 排名变动：整行 4 秒内忽明忽暗
            long age = s.t - r.moveAt();
            if (r.from() != -2 && age < NEW_HOLD_MS) {
                float k = 1f - age / (float) NEW_HOLD_MS;
                boolean flash = (s.t / 150) % 2 == 0;
                rect(pose, vc, cx0, y + 0.002f, cx1, y + L.rowH - 0.002f, 0.0026f,
                        alpha(p.accent, (flash ? 0.45f : 0.25f) * k * a));
            }
        }
    }

    private float rankW(Layout L) {
        // Width of the rank column; heads and names are placed relative to it.
        return L.rowH * 1.25f + 0.01f;
    }

    /** 行 y 位置的动画版：排名变动后从旧位置滑到新位置 */
    private float animY(State s, Layout L, Row r, int rank) {
        float target = rowY(L, rank);
        long age = s.t - r.moveAt();
        // Only rows with a previous rank slide. The start slot is clamped to L.rows, the slot just
        // below the last visible one, so rows from off-board rise in from the bottom. For example,
        // from=2 to rank 0 starts at slot 2 and reaches slot 0 after MOVE_MS.
        if (r.from() >= 0 && age < MOVE_MS) {
            float from = rowY(L, Math.min(r.from(), L.rows));
            float e = ease((float) age / MOVE_MS);
            return from + (target - from) * e;
        }
        return target;
    }

    /** 新上榜的行在 600ms 内淡入 */
    private float rowAlpha(State s, Row r) {
        // Only new entries (from == -1) fade in; for example, 300 ms after moveAt the row is at
        // half alpha.
        if (r.from() == -1) {
            long age = s.t - r.moveAt();
            return age < 600 ? (float) age / 600f : 1f;
        }
        return 1f;
    }

    /** 标题：逐字错相浮动 + 流光配色 */
    private void drawHeaderText(State s, Layout L, LeaderboardStyle.Theme th,
                                PoseStack poseStack, SubmitNodeCollector collector) {
        float hy1 = L.y1 - L.pad, hy0 = hy1 - L.headerH;
        float cy = (hy0 + hy1) / 2f;
        String title;
        int color;
        // A single column shows its game's title and colour. Multiple columns, or no panels, show
        // the generic title in the theme colour.
        if (s.cols == 1 && !s.panels.isEmpty()) {
            title = s.panels.get(0).title;
            color = s.panels.get(0).accent;
        } else {
            title = Component.translatable("minigamesarcade.leaderboard.title").getString();
            color = th.frameB();
        }
        // A single column reserves 2.2·headerH for the two flanking icons drawn by drawIcons.
        float avail = L.x1 - L.x0 - 2 * L.pad - (s.cols == 1 ? L.headerH * 2.2f : 0);
        // Text is treated as 8 font units tall, so the title fills 62% of the header height unless
        // the width forces it smaller.
        float sc = Math.min(L.headerH * 0.62f / 8f, avail / Math.max(1, font.width(title)));
        float total = font.width(title) * sc;
        float x = (L.x0 + L.x1) / 2f - total / 2f;
        // Characters are sent one at a time so each can bob and shift colour with its own phase,
        // 0.55 rad apart for the wave. x advances by each character's scaled width.
        for (int i = 0; i < title.length(); i++) {
            String ch = String.valueOf(title.charAt(i));
            float wave = (float) Math.sin(s.t / 220.0 - i * 0.55) * L.headerH * 0.06f;
            float k = (float) (0.5 + 0.5 * Math.sin(s.t / 300.0 - i * 0.4));
            int col = ArcadeFrame.lerpColor(color, 0xFFFFFFFF, k * 0.5f);
            text(poseStack, collector, ch, x, cy + wave, sc, col, NeonSignRenderer.scaleRgb(color, 0.35f), false);
            x += font.width(ch) * sc;
        }

        // 单列或无面板：范围标签；多页：页码圆点；多列：每列小标题
        if (s.cols == 1 || s.panels.isEmpty()) {
            String scope = LeaderboardStyle.scopeLabel(s.scope);
            // The scope label is right-aligned at the bottom of the header, at under half the
            // title scale.
            float ss = Math.min(sc * 0.45f, L.headerH * 0.2f / 8f);
            text(poseStack, collector, scope, L.x1 - L.pad - 0.02f - font.width(scope) * ss, hy0 + 0.02f + 4 * ss,
                    ss, alpha(th.text(), 0.8f), 0, false);
        }
        if (s.pages > 1) {
            StringBuilder dots = new StringBuilder();
            // At most 12 page markers are drawn, with the current page shown filled; from the 13th
            // page on, no marker is filled.
            for (int i = 0; i < Math.min(s.pages, 12); i++) dots.append(i == s.page ? '●' : '·');
            float ds = L.headerH * 0.16f / 8f;
            text(poseStack, collector, dots.toString(), L.x0 + L.pad + 0.02f, hy0 + 0.02f + 4 * ds, ds,
                    alpha(th.text(), 0.7f), 0, false);
        }
        if (s.cols > 1) {
            for (int c = 0; c < s.panels.size(); c++) {
                Panel p = s.panels.get(c);
                float top = hy0 - 0.02f;
                float scy = top - L.subH / 2f;
                float avail2 = L.colW - L.subH * 1.4f;
                // Subtitles start after room left for the column icon at subH·1.2. They fill 60%
                // of subH unless the title is too wide.
                float ts = Math.min(L.subH * 0.6f / 8f, avail2 / Math.max(1, font.width(p.title)));
                text(poseStack, collector, p.title, L.colX(c) + L.subH * 1.2f, scy, ts, p.accent,
                        NeonSignRenderer.scaleRgb(p.accent, 0.3f), false);
            }
        }
    }

    /** 一列正文：排名 / 头（图已预收集）/ 玩家名 / 分数 + NEW/变动小标。 */
    private void drawPanelText(State s, Layout L, LeaderboardStyle.Theme th, int c, float contentA,
                               PoseStack poseStack, SubmitNodeCollector collector) {
        Panel p = s.panels.get(c);
        float slide = (1f - ease((float) (s.pageAge - c * 90L) / TRANSITION_MS)) * 0.25f * L.colW;
        float cx0 = L.colX(c) + slide;
        float cx1 = cx0 + L.colW;
        // Row text fills 56% of the row height.
        float ts = L.rowH * 0.56f / 8f;
        for (int i = 0; i < p.rows.size() && i < L.rows; i++) {
            Row r = p.rows.get(i);
            float y = animY(s, L, r, i) + L.rowH / 2f;
            float a = contentA * rowAlpha(s, r);
            // Rows that are nearly invisible are skipped, for example during the first 30 ms of a
            // new row's fade-in.
            if (a < 0.05f) continue;
            int col = i < 3 ? PODIUM[i] : th.text();
            col = alpha(col, a);

            // 排名
            String rank = String.valueOf(i + 1);
            float rw = rankW(L);
            text(poseStack, collector, rank, cx0 + rw * 0.45f, y, ts * (i < 3 ? 1.1f : 0.95f), col,
                    i < 3 ? alpha(0xFF000000, a) : 0, true);

            // 分数先右对齐算出占位，名字再裁剪
            String score = LeaderboardStyle.formatScore(p.game, r.score());
            float scoreW = font.width(score) * ts;
            // 排名变动小标（短暂悬挂在分数左侧）
            long age = s.t - r.moveAt();
            String badge = "";
            int badgeCol = 0;
            // Rows within the hold time get a badge. New rows get NEW, blinking between accent and
            // white every 250 ms. Rows from a lower slot get ▲ and the number of places gained;
            // for example, from 5 to 2 gives "▲3". Every other moved row gets ★.
            if (r.from() != -2 && age < NEW_HOLD_MS) {
                if (r.from() == -1) {
                    badge = "NEW";
                    badgeCol = (s.t / 250) % 2 == 0 ? p.accent : 0xFFFFFFFF;
                } else if (r.from() > i) {
                    badge = "▲" + (r.from() - i);
                    badgeCol = 0xFF69F0AE;
                } else {
                    badge = "★";
                    badgeCol = 0xFFFFD54F;
                }
            }
            float bs = ts * 0.7f;
            float badgeW = badge.isEmpty() ? 0 : font.width(badge) * bs + 0.02f;
            float nameX = cx0 + rw + L.rowH * 0.78f + 0.025f;
            float nameMax = cx1 - 0.02f - scoreW - badgeW - 0.03f - nameX;
            String name = r.name();
            // Characters are dropped from the end until the name fits, with no ellipsis, always
            // keeping at least one character.
            while (name.length() > 1 && font.width(name) * ts > nameMax) {
                name = name.substring(0, name.length() - 1);
            }
            text(poseStack, collector, name, nameX, y, ts, col, 0, false);
            text(poseStack, collector, score, cx1 - 0.02f - scoreW, y, ts, col, i < 3 ? alpha(0xFF000000, a) : 0, false);
            if (!badge.isEmpty()) {
                text(poseStack, collector, badge, cx1 - 0.02f - scoreW - badgeW, y, bs, alpha(badgeCol, a), 0, false);
            }
        }
    }

    private void drawMarquee(State s, Layout L, LeaderboardStyle.Theme th,
                             PoseStack poseStack, SubmitNodeCollector collector) {
        float left = L.x0 + L.pad + 0.02f, right = L.x1 - L.pad - 0.02f;
        float cy = L.y0 + L.pad + L.marqueeH / 2f;
        float ms = L.marqueeH * 0.6f / 8f;
        String text = s.marquee;
        float textW = font.width(text) * ms;
        float span = right - left;
        float speed = 0.35f; // 世界单位/秒
        // Scrolls at 0.35 units per second. The loop length is the text width plus a gap of 30% of
        // the span, and the offset wraps at that length.
        float offset = (float) ((s.t / 1000.0) * speed % (textW + span * 0.3f));
        // 两份拼接实现无缝循环
        float x = right - offset;
        // A second copy follows one loop length behind the first, so new text enters from the
        // right while the old copy leaves on the left.
        for (int copy = 0; copy < 2; copy++) {
            float cx = x + copy * (textW + span * 0.3f);
            for (int i = 0; i < text.length(); i++) {
                String ch = String.valueOf(text.charAt(i));
                float cw = font.width(ch) * ms;
                // Only characters lying wholly inside the strip are drawn, and spaces are skipped
                // but still advance. Alpha fades to 0 within 8% of the span at each edge. Each
                // copy stops iterating once it passes the right edge.
                if (cx >= left && cx + cw <= right && !ch.equals(" ")) {
                    // 边缘淡入淡出
                    float edge = Math.min(cx - left, right - (cx + cw)) / (span * 0.08f);
                    int col = ch.equals("★") ? th.frameA() : ArcadeFrame.lerpColor(th.text(), th.frameB(),
                            (float) (0.5 + 0.5 * Math.sin(s.t / 400.0 + i * 0.2)));
                    text(poseStack, collector, ch, cx, cy, ms, alpha(col, Math.min(1f, edge)), 0, false);
                }
                cx += cw;
                if (cx > right) break;
            }
        }
    }

    /** 游戏图标：单列时在标题两侧，多列时在每列小标题左侧。 */
    private void drawIcons(State s, Layout L, PoseStack poseStack, SubmitNodeCollector collector) {
        // A single column gets its one icon on both sides of the title, with a shared bob.
        // Multiple columns get one icon per column at the subtitle's left. The z scale of 0.05
        // flattens the item onto the board.
        int light = 0x00F000F0;
        float hy1 = L.y1 - L.pad, hy0 = hy1 - L.headerH;
        // The c < MAX_COLS check keeps the index inside the icons array.
        for (int c = 0; c < s.panels.size() && c < MAX_COLS; c++) {
            if (s.icons[c].isEmpty()) continue;
            float size, x, y;
            if (s.cols == 1) {
                size = L.headerH * 0.8f;
                float bob = (float) Math.sin(s.t / 350.0) * L.headerH * 0.05f;
                x = L.x0 + L.pad + L.headerH * 0.6f;
                y = (hy0 + hy1) / 2f + bob;
            } else {
                size = L.subH * 0.85f;
                x = L.colX(c) + L.subH * 0.55f;
                y = hy0 - 0.02f - L.subH / 2f;
            }
            poseStack.pushPose();
            poseStack.translate(x, y, 0.012f);
            poseStack.scale(size, size, size * 0.05f);
            s.icons[c].submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();

            if (s.cols == 1) {
                poseStack.pushPose();
                poseStack.translate(L.x1 - L.pad - L.headerH * 0.6f, y, 0.012f);
                poseStack.scale(size, size, size * 0.05f);
                s.icons[c].submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
                poseStack.popPose();
            }
        }
    }

    /**
     * The y scale is negated because font y points down while the board's y points up. The -4
     * offset centres the 8-unit glyph on y. z=0.007 places text in front of every geometry layer,
     * the highest of which is 0.006.
     */
    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale,
                      int color, int outline, boolean centred) {
        poseStack.pushPose();
        poseStack.translate(x, y, 0.007f);
        poseStack.scale(scale, -scale, scale);
        float dx = centred ? -font.width(s) / 2f : 0;
        collector.submitText(poseStack, dx, -4f, Component.literal(s).getVisualOrderText(), false,
                Font.DisplayMode.POLYGON_OFFSET, 0x00F000F0, color, 0, outline);
        poseStack.popPose();
    }
}
