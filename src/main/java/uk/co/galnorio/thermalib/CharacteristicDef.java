package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * A GATT characteristic a protocol uses, with flags saying which of the device's sets it joins:
 * NOTIFIABLE ones are read at start and on refresh, DESCRIPTOR ones get the notification bit of
 * their client configuration descriptor, READING ones the indication bit.
 */
class CharacteristicDef {
    static final int FLAG_NOTIFIABLE = 0x01;
    static final int FLAG_READABLE = 0x02;
    static final int FLAG_DESCRIPTOR = 0x04;
    static final int FLAG_READING = 0x08;

    static final int READ = FLAG_READABLE | FLAG_NOTIFIABLE;
    static final int WRITE = 0x10;
    static final int NOTIFY = FLAG_DESCRIPTOR;

    private final String name;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final int flags;

    CharacteristicDef(String name, UUID serviceUuid, UUID characteristicUuid, int flags) {
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.flags = flags;
    }

    String getName() { return name; }

    UUID getServiceUuid() { return serviceUuid; }

    UUID getCharacteristicUuid() { return characteristicUuid; }

    int getFlags() { return flags; }
}
