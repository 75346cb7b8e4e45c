// Stand-in for Minecraft's integrated server: only the target of BelvoRaMixin. The stand-in host runs no server.
package net.minecraft.server;

public class MinecraftServer {
    /** loadWorld */
    protected void method_3735() {}
}
