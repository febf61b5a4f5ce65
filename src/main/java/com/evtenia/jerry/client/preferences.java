/*
 * Builds a three-tab settings screen that edits a private copy of the advisor's credentials and
 * pushes it back only through save. Each page builds widgets from the draft. Every handler first
 * copies typed text back with collect, changes the draft, and then rebuilds the page so the
 * labels, which are fixed when a button is made, show the new values. Saving compares the draft
 * with the previous settings to refuse reusing a key on a new address and to start, stop or
 * restart the microphone.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.external.credentials;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class preferences extends Screen {
    /**
     * Taken once when the screen is constructed. It therefore survives every rebuild of the
     * widgets, while advisor.settings stays unchanged until save succeeds.
     */
    private credentials draft = advisor.settings().copy();
    private int page;
    private int left;
    private int top;
    private int panelWidth;
    private EditBox endpoint;
    private EditBox model;
    private EditBox key;
    private EditBox threshold;
    private Button microphoneButton;
    private String message = "";
    private List<String> models = List.of();
    private static final int ACCENT = -10559328;

    public preferences() {
        super(Component.m_237113_("Jerry"));
    }

    @Override
    protected void m_7856_() {
        // Caps the panel at 440 pixels and keeps a 12-pixel margin on each side. A 320-wide screen
        // gives panelWidth 296 and left 12. A 1000-wide screen gives 440 and left 280.
        panelWidth = Math.min(440, f_96543_ - 24);
        left = (f_96543_ - panelWidth) / 2;
        top = 18;
        // The three tabs share the row at y 42. The first two are a third of the panel minus a
        // 4-pixel gap, and the last takes the remaining full third.
        button("API", left, 42, panelWidth / 3 - 4, () -> tab(0));
        button("Microphone", left + panelWidth / 3, 42, panelWidth / 3 - 4,
                () -> tab(1));
        button("Listening", left + panelWidth * 2 / 3, 42, panelWidth / 3,
                () -> tab(2));
        int footer = f_96544_ - 28;
        button("Save", left, footer, panelWidth / 3 - 4, this::save);
        // Collects first so text typed on the current page is kept. It then turns provider control
        // off. The confirmation message and rebuild happen only if save succeeds; otherwise save's
        // error message stays.
        button("Restore normal behavior", left + panelWidth / 3, footer,
                panelWidth / 3 - 4, () -> {
            collect();
            draft.enabled = false;
            if (save()) {
                message = "Saved. Normal behavior restored.";
                m_232761_();
            }
        });
        button("Save & close", left + panelWidth * 2 / 3, footer,
                panelWidth / 3, () -> {
            if (save()) {
                // Calls the inherited close directly. save has already collected, so the override
                // below is not needed here.
                super.m_7379_();
            }
        });
        // Clears the field references before building a page. Only the current page's widgets are
        // then non-null, so collect and tick never read boxes left over from another tab.
        threshold = null;
        key = null;
        model = null;
        endpoint = null;
        microphoneButton = null;
        if (page == 0) {
            button("Provider control: " + (draft.enabled ? "ON" : "OFF"),
                    left, 70, panelWidth / 2 - 4, () -> {
                collect();
                draft.enabled = !draft.enabled;
                m_232761_();
            });
            button(draft.provider.label, left + panelWidth / 2, 70,
                    panelWidth / 2, () -> {
                collect();
                // Moves to the next provider and wraps at the end. With three providers, ordinal 2
                // goes back to 0. The address and model reset to that provider's defaults, the key
                // is cleared, and any fetched model list is dropped because it belonged to the old
                // provider.
                draft.provider = credentials.Provider.values()[
                        (draft.provider.ordinal() + 1)
                                % credentials.Provider.values().length];
                draft.endpoint = draft.provider.url;
                draft.model = draft.provider.model;
                draft.key = "";
                models = List.of();
                message = draft.provider.keyPage.isBlank()
                        ? "Provider changed. Start it on this computer, then test."
                        : "Provider changed. Paste a key from "
                        + draft.provider.keyPage + ".";
                m_232761_();
            });
            // When the address field is shown, every later row on this page moves down 32 pixels.
            // render repeats the same calculation so the labels line up.
            int shift = manualAddress() ? 32 : 0;
            if (manualAddress()) {
                endpoint = field(110, "Server address (optional)",
                        draft.endpoint, 512);
                // The placeholder naming the automatic address appears only when the provider has
                // one.
                if (!draft.provider.url.isBlank()) {
                    endpoint.m_257771_(Component.m_237113_(
                            "Automatic: " + draft.provider.url));
                }
            }
            model = field(110 + shift, "Model ID", draft.model, 180);
            key = field(142 + shift, "API key (saved on this computer)",
                    draft.key, 4096);
            // Only the display is masked: each character is drawn as an asterisk, while the box
            // still holds the real key that collect reads.
            key.m_94149_((text, offset) -> FormattedCharSequence.m_13714_(
                    "*".repeat(text.length()), Style.f_131099_));
            button("Small decisions on his own: "
                    + (draft.autonomous ? "ON" : "OFF"), left, 170 + shift,
                    panelWidth, () -> {
                collect();
                draft.autonomous = !draft.autonomous;
                m_232761_();
            });
            button("Test connection", left, 194 + shift, panelWidth / 2 - 4,
                    () -> {
                collect();
                // Tests the draft, not the saved settings, so unsaved edits can be tried. The
                // callback only replaces the status message.
                advisor.test(draft, result -> message = result);
            });
            button(models.isEmpty() ? "Models"
                            : "Next model (" + models.size() + ")",
                    left + panelWidth / 2, 194 + shift, panelWidth / 2, () -> {
                collect();
                // The first press fetches the model list. Later presses cycle through it. On
                // failure only the message changes, so the list stays empty and the next press
                // fetches again.
                if (models.isEmpty()) {
                    advisor.models(draft, found -> {
                        models = found;
                        message = found.size()
                                + " models. Press again to pick one.";
                        m_232761_();
                    }, result -> message = result);
                    return;
                }
                // If the current model is not in the list, indexOf gives -1, and (−1 + 1) % size
                // selects the first entry. From the last entry the cycle wraps to index 0.
                int current = models.indexOf(draft.model);
                draft.model = models.get(
                        (current + 1) % models.size());
                message = "Model: " + draft.model;
                m_232761_();
            });
        } else if (page == 1) {
            List<String> devices = microphones.names();
            String current = draft.microphone.isBlank() ? "System default"
                    : draft.microphone;
            button("Input: " + f_96547_.m_92834_(current, panelWidth - 52),
                    left, 78, panelWidth, () -> {
                collect();
                // A blank or unknown microphone name also gives -1, so the next press selects the
                // first listed device.
                int index = devices.indexOf(draft.microphone);
                draft.microphone = devices.get(
                        (index + 1) % devices.size());
                m_232761_();
            });
            // The box allows 10 characters. collect parses it and accepts a comma as the decimal
            // separator.
            threshold = field(120, "Noise threshold (lower = more sensitive)",
                    Double.toString(draft.threshold), 10);
            button("Say Jerry first: "
                    + (draft.requireName ? "ON" : "OFF"), left, 150,
                    panelWidth / 2 - 4, () -> {
                collect();
                draft.requireName = !draft.requireName;
                m_232761_();
            });
            microphoneControl(left + panelWidth / 2, 150, panelWidth / 2);
            button("Input boost: " + (int) draft.microphoneGain + "x",
                    left, 176, panelWidth / 2 - 4, () -> {
                collect();
                // Doubles the gain and resets to 1 once it is 8 or more, giving 1, 2, 4, 8, 1. The
                // label truncates it to an int.
                draft.microphoneGain =
                        draft.microphoneGain >= 8D ? 1D
                                : draft.microphoneGain * 2D;
                m_232761_();
            });
            button("Volume meter: "
                            + (draft.microphoneMeter ? "ON" : "OFF"),
                    left + panelWidth / 2, 176, panelWidth / 2, () -> {
                collect();
                draft.microphoneMeter = !draft.microphoneMeter;
                m_232761_();
            });
        } else {
            // Any value other than "es" or "en" is shown as automatic. The button cycles auto → en
            // → es, and anything else returns to auto.
            String language = switch (draft.voiceLanguage) {
                case "es" -> "Spanish";
                case "en" -> "English";
                default -> "Automatic (English / Spanish)";
            };
            // Handlers on this page skip collect because the page creates no text fields; all the
            // field references are null here.
            button("Language: " + language, left, 78, panelWidth, () -> {
                draft.voiceLanguage = switch (draft.voiceLanguage) {
                    case "auto" -> "en";
                    case "en" -> "es";
                    default -> "auto";
                };
                m_232761_();
            });
            button("Auto-start continuous: "
                            + (draft.continuousListening ? "ON" : "OFF"),
                    left, 106, panelWidth / 2 - 4, () -> {
                draft.continuousListening = !draft.continuousListening;
                // Turning continuous listening off stops the microphone at once, before any save.
                // Turning it on starts nothing until save sees the change.
                if (!draft.continuousListening) {
                    microphone.stop();
                }
                m_232761_();
            });
            microphoneControl(left + panelWidth / 2, 106, panelWidth / 2);
            button("Adaptive noise filter: "
                            + (draft.adaptiveNoise ? "ON" : "OFF"),
                    left, 134, panelWidth, () -> {
                draft.adaptiveNoise = !draft.adaptiveNoise;
                m_232761_();
            });
            button("Fast short commands: "
                            + (draft.quickControls ? "ON" : "OFF"),
                    left, 162, panelWidth / 2 - 4, () -> {
                draft.quickControls = !draft.quickControls;
                m_232761_();
            });
            // Its handler does nothing. The button exists to show this notice among the controls.
            Button privateVoice = m_142416_(
                    Button.m_253074_(
                                    Component.m_237113_("Speech is sent privately to your dogs"),
                                    button -> {
                                    })
                            .m_252987_(left, 190, panelWidth, 20).m_253136_());
            privateVoice.f_93623_ = false;
            button("Auto sensitivity: "
                            + (draft.enhancedListening ? "ON" : "OFF"),
                    left + panelWidth / 2, 162, panelWidth / 2, () -> {
                draft.enhancedListening = !draft.enhancedListening;
                m_232761_();
            });
        }
    }

    private void tab(int next) {
        // Collects before switching tabs so text typed on the old page reaches the draft. Without
        // this it would be lost when that page's boxes are discarded.
        collect();
        page = next;
        message = "";
        m_232761_();
    }

    private boolean manualAddress() {
        // The address field is shown for providers that need no key, or whenever the draft address
        // differs from the provider's default URL.
        return !draft.provider.needsKey
                || !draft.address().equals(draft.provider.url);
    }

    private void button(String text, int x, int y, int width, Runnable action) {
        m_142416_(Button.m_253074_(Component.m_237113_(text),
                        button -> action.run())
                .m_252987_(x, y, width, 20).m_253136_());
    }

    private void microphoneControl(int x, int y, int width) {
        // Keeps the button so tick can refresh its label. When the microphone is idle, the button
        // saves first and starts listening only if the save succeeded.
        microphoneButton = m_142416_(Button.m_253074_(
                        Component.m_237113_(microphoneLabel()), button -> {
                    collect();
                    if (microphone.active()) {
                        microphone.stop();
                    } else if (save()) {
                        microphone.start();
                    }
                    m_232761_();
                })
                .m_252987_(x, y, width, 20).m_253136_());
    }

    private String microphoneLabel() {
        return microphone.active() ? "Stop microphone" : "Save & start listening";
    }

    private EditBox field(int y, String hint, String value, int maxLength) {
        EditBox field = new EditBox(f_96547_, left, y, panelWidth, 20,
                Component.m_237113_(hint));
        field.m_94199_(maxLength);
        field.m_94144_(value);
        return m_142416_(field);
    }

    /**
     * Copies only the boxes that exist on the current page and strips surrounding spaces. An
     * unparsable threshold is stored as NaN instead of keeping the previous number.
     */
    private void collect() {
        if (endpoint != null) {
            draft.endpoint = endpoint.m_94155_().strip();
        }
        if (model != null) {
            draft.model = model.m_94155_().strip();
        }
        if (key != null) {
            draft.key = key.m_94155_().strip();
        }
        if (threshold != null) {
            try {
                draft.threshold = Double.parseDouble(
                        threshold.m_94155_().strip().replace(',', '.'));
            } catch (NumberFormatException ignored) {
                draft.threshold = Double.NaN;
            }
        }
    }

    private boolean save() {
        collect();
        try {
            // Read before advisor.save so every comparison below uses the settings as they were
            // before this save.
            credentials previous = advisor.settings();
            // If the address changed while the key is still the non-blank one saved for the old
            // address, the key is cleared in the draft and in the box. The exception text then
            // becomes the message, so that key is never saved for a different address.
            if (!draft.address().equals(previous.address())
                    && !previous.key.isBlank()
                    && draft.key.equals(previous.key)) {
                draft.key = "";
                if (key != null) {
                    key.m_94144_("");
                }
                throw new IllegalArgumentException(
                        "Endpoint changed. Enter the key for this provider.");
            }
            advisor.save(draft);
            // Microphone handling follows the saved change. It stops when continuous listening was
            // switched off, restarts when it is running and the device or language changed, and
            // starts when continuous listening was switched on.
            if (previous.continuousListening
                    && !draft.continuousListening) {
                microphone.stop();
            }
            if (microphone.active()
                    && (!previous.microphone.equals(draft.microphone)
                    || !previous.voiceLanguage.equals(draft.voiceLanguage))) {
                microphone.stop();
                microphone.start();
            }
            if (!previous.continuousListening && draft.continuousListening) {
                microphone.start();
            }
            message = "Saved. " + (draft.enabled
                    ? "External actions enabled." : "Normal behavior active.");
            return true;
        } catch (Exception error) {
            message = error.getMessage();
            return false;
        }
    }

    @Override
    public void m_7379_() {
        collect();
        super.m_7379_();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // The inherited call sets the widgets up again from draft, so text typed into the current
        // boxes is copied into draft first.
        collect();
        super.m_6574_(minecraft, width, height);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Only the current page's boxes exist, hence the null checks. The microphone label is
        // refreshed every tick because listening can start or stop while the screen stays open.
        if (endpoint != null) {
            endpoint.m_94120_();
        }
        if (model != null) {
            model.m_94120_();
        }
        if (key != null) {
            key.m_94120_();
        }
        if (threshold != null) {
            threshold.m_94120_();
        }
        if (microphoneButton != null) {
            microphoneButton.m_93666_(Component.m_237113_(microphoneLabel()));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
                       float partialTick) {
        // Paints the background, the panel with 1-pixel border lines, a header strip from y 9 to
        // 37 with a divider at 37, and the title scaled 1.5 times.
        graphics.m_280024_(0, 0, f_96543_, f_96544_, -938996979, -402389497);
        int panelRight = left + panelWidth + 12;
        int panelBottom = f_96544_ - 4;
        graphics.m_280509_(left - 12, 8, panelRight, panelBottom, -233761256);
        graphics.m_280509_(left - 11, 9, panelRight - 1, 37, -15261660);
        graphics.m_280509_(left - 12, 8, panelRight, 9, -13945027);
        graphics.m_280509_(left - 12, panelBottom - 1, panelRight, panelBottom,
                -13945027);
        graphics.m_280509_(left - 12, 8, left - 11, panelBottom, -13945027);
        graphics.m_280509_(panelRight - 1, 8, panelRight, panelBottom, -13945027);
        graphics.m_280509_(left - 11, 37, panelRight - 1, 38, -14471121);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, 15, 0);
        graphics.m_280168_().m_85841_(1.5F, 1.5F, 1F);
        graphics.m_280056_(f_96547_, "Jerry", 0, 0, -856344, false);
        graphics.m_280168_().m_85849_();
        graphics.m_280056_(f_96547_,
                f_96547_.m_92834_(
                        "Choose how Jerry hears you and answers.",
                        panelWidth - 50),
                left + 48, 20, -7692636, false);
        // Widgets are drawn after the panel so they appear on top of it. The tab underline and
        // labels come after the widgets.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The underline matches the tab buttons. With panelWidth 440, tabWidth is 146, and page 1
        // spans left + 146 to left + 288, giving an underline from left + 149 to left + 285. The
        // last tab runs to the panel's right edge.
        int tabWidth = panelWidth / 3;
        int activeLeft = left + tabWidth * page;
        int activeRight = page == 2 ? left + panelWidth
                : activeLeft + tabWidth - 4;
        graphics.m_280509_(activeLeft + 3, 63, activeRight - 3, 65, ACCENT);
        if (page == 0) {
            // Recomputes the same shift as the page build. Each label sits 11 pixels above its
            // box, for example 99 above the box at 110.
            int shift = manualAddress() ? 32 : 0;
            if (manualAddress()) {
                label(graphics,
                        draft.provider == credentials.Provider.CUSTOM
                                ? "Server address"
                                : "Server address (leave blank for automatic)",
                        99);
            }
            label(graphics, "Model ID", 99 + shift);
            label(graphics,
                    "API key (hidden; several keys can be separated by commas)",
                    131 + shift);
            // The extra explanation lines are drawn only when the screen is tall enough to have
            // room below the buttons.
            if (f_96544_ >= 330) {
                label(graphics,
                        "Enabled: your requests + a short scene go to this provider.",
                        254);
                label(graphics,
                        "Idle decisions: at most once every 30 seconds. Fees may apply.",
                        266);
                label(graphics,
                        "No raw microphone audio is uploaded.", 278);
            }
        } else if (page == 1) {
            label(graphics, "Noise threshold (0.002 to 0.5)", 109);
            label(graphics,
                    "State: " + microphone.state()
                            + "  |  Level: "
                            + String.format(Locale.ROOT, "%.3f",
                            microphone.level()),
                    205);
            if (f_96544_ >= 315) {
                label(graphics, microphone.device(), 219);
                label(graphics, "Heard: " + microphone.heard(), 233);
            }
            if (f_96544_ >= 345) {
                label(graphics,
                        String.format(Locale.ROOT,
                                "Background: %.3f | Threshold: %.3f",
                                microphone.noiseFloor(),
                                microphone.threshold()),
                        247);
                // A peak of 0.98 or more replaces the hint line with the clipping warning.
                label(graphics,
                        microphone.peak() >= 0.98F
                                ? "Input is clipping. Lower your microphone gain."
                                : frontend.microphoneKeyName()
                                + " toggles continuous listening. Vosk EN/ES, offline.",
                        261);
            }
            if (!microphone.error().isBlank()) {
                // The error goes near the bottom on screens at least 275 tall, and at y 183
                // otherwise.
                label(graphics, microphone.error(),
                        f_96544_ >= 275 ? f_96544_ - 64 : 183);
            }
        }
        if (page == 2 && f_96544_ >= 310) {
            label(graphics, "Vosk recognizes English and Spanish on this computer.", 221);
            label(graphics, "Other players can read your words if chat sharing is on.", 235);
            label(graphics, frontend.microphoneKeyName() + " starts/stops listening; no key needs to be held.", 249);
        }
        // A local message takes priority. When none is set, the advisor's own status is shown.
        status(graphics, message.isBlank() ? advisor.status() : message, f_96544_ - 46);
    }

    private void label(GuiGraphics graphics, String text, int y) {
        graphics.m_280509_(left, y + 3, left + 2, y + 6, -12625323);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(text, panelWidth - 6),
                left + 6, y, -5785412, false);
    }

    private void status(GuiGraphics graphics, String text, int y) {
        if (text == null || text.isBlank()) {
            return;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        // Success words are checked first, so text matching both lists, such as "Saved ... error",
        // gets ACCENT. "Connection failed" matches only the failure list and gets -38037. Anything
        // else gets the neutral color.
        int accent = lower.matches(".*(saved|connected|ready|working|guardad|conectad|funciona|listo).*")
                ? ACCENT
                : lower.matches(".*(fail|error|invalid|could not|rejected|rechaz|no pude|fall|inv[aá]lid).*")
                ? -38037
                : -8406840;
        graphics.m_280509_(left - 2, y - 3, left + panelWidth + 2, y + 11,
                -1072358369);
        graphics.m_280509_(left - 2, y - 3, left, y + 11, accent);
        graphics.m_280056_(f_96547_,
                f_96547_.m_92834_(text, panelWidth - 6),
                left + 5, y, -1906458, false);
    }
}
