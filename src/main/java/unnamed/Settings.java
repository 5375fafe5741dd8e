/*
 * Holds the language code, sound flag and volume, with defaults of the first language code, sound
 * on and volume 2. Setters mark dirty only on a real change, so save writes the "settings" record
 * only when something differs. load resets the defaults, reads stored data, then corrects an
 * unknown language or an out-of-range volume. Each correction sets dirty so the next save persists
 * it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Language code, sound flag and volume, kept in the "settings" record store in the version 1
 * layout.
 */
public final class Settings {

    private static String defaultLanguage;
    /**
     * Read when each instance is created, after the static block at the end of the class has set
     * defaultLanguage.
     */
    private String language = defaultLanguage;
    private boolean soundOn = true;
    private int volume = 2;
    private boolean dirty = false;

    public final String getLanguage() {
        return this.language;
    }

    public final void setLanguage(String language) {
        // Setting the code already held leaves dirty unchanged; a null current language always
        // takes the new value.
        if (this.language == null || !this.language.equals(language)) {
            this.language = language;
            this.dirty = true;
        }

    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    public final void setSoundOn(boolean soundOn) {
        if (this.soundOn != soundOn) {
            this.soundOn = soundOn;
            this.dirty = true;
        }

    }

    public final int getVolume() {
        return this.volume;
    }

    public final void setVolume(int volume) {
        if (this.volume != volume) {
            this.volume = volume;
            this.dirty = true;
        }

    }

    /**
     * Sound off makes the effective volume 0 regardless of volume.
     */
    public final int getEffectiveVolume() {
        // For example, volume 7 with sound on gives 7, and with sound off gives 0.
        return this.soundOn ? this.volume : 0;
    }

    public final void load() {
        // Defaults are restored first, so a missing record or a version other than 1 leaves them
        // in place; a read failure keeps the fields read before it.
        this.language = defaultLanguage;
        this.soundOn = true;
        this.volume = 2;
        DataInputStream input;
        if ((input = SetupScreen.openReader("settings")) != null) {
            try {
                switch (input.readInt()) {
                    case 1:
                        this.language = input.readUTF();
                        this.soundOn = input.readBoolean();
                        this.volume = input.readInt();
                    default:
                }
            } catch (IOException e) {
            }

            try {
                input.close();
            } catch (IOException e) {
            }
        }

        // dirty is cleared before validation, so afterwards it is true only if a correction was
        // made.
        this.dirty = false;
        // The language must equal one of LANGUAGES, otherwise it becomes the first code.
        if (this.language != null) {
            String language = this.language;
            int index = -1;
            // The search runs from the last code to the first; only whether a match exists is
            // used.
            String[] values = Level.LANGUAGES;
            int i = values.length;

            while (true) {
                --i;
                if (i < 0) {
                    break;
                }

                if (values[i].equals(language)) {
                    index = i;
                    break;
                }
            }

            if (index < 0) {
                this.language = defaultLanguage;
                this.dirty = true;
            }
        } else {
            this.language = defaultLanguage;
            this.dirty = true;
        }

        // Volume is clamped to 1..10. For example, 0 becomes 1 and 12 becomes 10.
        if (this.volume <= 0) {
            this.volume = 1;
            this.dirty = true;
        }

        if (this.volume > 10) {
            this.volume = 10;
            this.dirty = true;
        }

    }

    public final void save() {
        if (this.dirty) {
            // The record is written as int 1, UTF language, boolean sound flag and int volume, the
            // form load reads.
            DataOutputStream output = SetupScreen.openWriter("settings");

            try {
                output.writeInt(1);
                output.writeUTF(this.language);
                output.writeBoolean(this.soundOn);
                output.writeInt(this.volume);
            } catch (IOException e) {
            }

            try {
                output.close();
            } catch (IOException e) {
            }

            this.dirty = false;
        }

    }

    static {
        // Null when LANGUAGES is empty.
        defaultLanguage = Level.LANGUAGES.length > 0 ? Level.LANGUAGES[0] : null;
    }
}
