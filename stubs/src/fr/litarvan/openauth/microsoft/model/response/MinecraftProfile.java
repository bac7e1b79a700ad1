// Stand-in for OpenAuth (no registry here serves it): the profile answered by the profile service.
package fr.litarvan.openauth.microsoft.model.response;

public class MinecraftProfile {

    private String id;
    private String name;
    private MinecraftSkin[] skins;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MinecraftSkin[] getSkins() {
        return skins == null ? new MinecraftSkin[0] : skins;
    }

    public static class MinecraftSkin {

        private String state;
        private String url;

        public String getState() {
            return state;
        }

        public String getUrl() {
            return url;
        }
    }
}
