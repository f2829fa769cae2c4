/*
 * Lets the player pick one existing team from the server's choices, four per page, and ask to join
 * it, or ask to create a new team. init rebuilds every widget from the current state, selection
 * and page, and each click that changes them calls rebuildWidgets to redraw. send marks the screen
 * busy, which disables all buttons until the next state arrives through update. The player cannot
 * dismiss the screen; TeamEntryClient closes it once a choice is no longer required.
 */
package com.lorrovia.myorderliness.common.client.screen.team;

import com.lorrovia.myorderliness.common.network.team.TeamEntryAction;
import com.lorrovia.myorderliness.common.network.team.TeamEntryState;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Simple team-first entry screen: radio-select an existing team, or create one. */
public final class TeamEntryScreen extends Screen {
    private TeamEntryState state;
    private UUID selected;
    private int page;
    private boolean sending;

    public TeamEntryScreen(TeamEntryState state) {
        super(Component.translatable("screen.myorderliness.team_entry.title"));
        this.state = state;
    }

    public void update(TeamEntryState state) {
        this.state = state;
        sending = false;
        // A selection whose leader is missing from the new choices is dropped, so Join cannot send
        // a team that is no longer listed.
        if (state.choices().stream().noneMatch(row -> row.leader().equals(selected))) selected = null;
        rebuildWidgets();
    }

    private void send(int action, String leader) {
        sending = true;
        rebuildWidgets();
        PacketDistributor.sendToServer(new TeamEntryAction(action, leader));
    }

    @Override protected void init() {
        int w = Math.min(380, width - 32), x = (width - w) / 2;
        int top = Math.max(55, height / 2 - 80);
        // Ceiling division into pages of four, with at least one page: 9 choices give (9+3)/4 = 3
        // pages, and 0 choices give 1.
        int pages = Math.max(1, (state.choices().size() + 3) / 4);
        // Clamps the page when an update shrinks the list: page 2 with 5 choices left (2 pages)
        // becomes page 1.
        page = Math.min(page, pages - 1);
        for (int i = page * 4; i < Math.min(state.choices().size(), page * 4 + 4); i++) {
            TeamEntryState.Choice row = state.choices().get(i);
            boolean checked = row.leader().equals(selected);
            Button button = Button.builder(Component.literal((checked ? "● " : "○ ") + row.name()
                    + "  ·  " + row.leaderName() + "  (" + row.members() + ")"), b -> {
                selected = row.leader(); rebuildWidgets();
            }).bounds(x, top + (i % 4) * 24, w, 20).build();
            button.active = !sending;
            addRenderableWidget(button);
        }
        if (pages > 1) {
            Button prev = addRenderableWidget(Button.builder(Component.literal("◀"), b -> { page--; rebuildWidgets(); })
                    .bounds(x, top + 100, 42, 20).build());
            prev.active = page > 0 && !sending;
            Button next = addRenderableWidget(Button.builder(Component.literal("▶"), b -> { page++; rebuildWidgets(); })
                    .bounds(x + w - 42, top + 100, 42, 20).build());
            next.active = page + 1 < pages && !sending;
        }
        // action 2 = join the selected team, action 1 = create a new team
        Button join = addRenderableWidget(Button.builder(Component.translatable("screen.myorderliness.team_entry.join"),
                b -> send(2, selected.toString())).bounds(x, top + 128, w / 2 - 4, 20).build());
        // Join needs a selection, which the selected.toString() call in its handler relies on.
        join.active = selected != null && !sending;
        Button create = addRenderableWidget(Button.builder(Component.translatable("screen.myorderliness.team_entry.create"),
                b -> send(1, "")).bounds(x + w / 2 + 4, top + 128, w / 2 - 4, 20).build());
        create.active = !sending;
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        graphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("screen.myorderliness.team_entry.required"),
                width / 2, 36, 0xDDDDDD);
        int top = Math.max(55, height / 2 - 80);
        if (state.choices().isEmpty()) graphics.drawCenteredString(font,
                Component.translatable("screen.myorderliness.team_entry.empty"), width / 2, top + 36, 0xAAAAAA);
        if (state.choices().size() > 4) graphics.drawCenteredString(font,
                (page + 1) + " / " + ((state.choices().size() + 3) / 4), width / 2, top + 106, 0xFFFFFF);
        if (!state.error().isEmpty()) graphics.drawCenteredString(font,
                Component.literal(state.error()), width / 2, top + 156, 0xFF7777);
    }

    @Override public boolean shouldCloseOnEsc() { return false; }
    /**
     * Escape is refused and closing does nothing, so only accept in TeamEntryClient clears this
     * screen.
     */
    @Override public void onClose() { }
    @Override public boolean isPauseScreen() { return false; }
}
