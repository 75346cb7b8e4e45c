// Stand-in for Fabric Loader's EnvType (Fabric Loader is not served by any registry reachable here).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
