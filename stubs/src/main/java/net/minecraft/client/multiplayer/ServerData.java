/*
 * Holds only a name, an address and a type, while the game's entry also keeps status, ping and
 * icon.
 */
package net.minecraft.client.multiplayer;

/** Stand-in for a server list entry. */
public final class ServerData {
    public final String name;
    public final String ip;
    public final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
