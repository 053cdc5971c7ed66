/*
 * Gson model of one episode as read from JSON. Fields whose JSON keys differ from their names are
 * mapped with SerializedName, and the rest bind by field name. Most methods are plain get/set
 * pairs. Three derive values: the live room path gains a "/rooms/" prefix when it is missing, the
 * cover image resolves its large variant to an absolute URL, and isLive compares the state
 * case-insensitively. The cover image is typed as CoverImageBestOf365, so Gson decodes it directly
 * rather than into a generic map.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class BestOf365Episode {

    int id;
    String code;
    String title;
    @SerializedName("short_description")
    String shortDescription;
    String description;
    String credits;
    String notes;
    String trainer;
    String state;
    /**
     * The timecodes and the scheduled start time are raw longs from JSON; this class does no unit
     * conversion on them.
     */
    @SerializedName("content_start_timecode")
    long contentStartTimecode;
    @SerializedName("content_end_timecode")
    long contentEndTime;
    @SerializedName("scheduled_start_time")
    long scheduledStartTime;
    @SerializedName("live_screening_room")
    String liveScreeningRoom;
    @SerializedName("vod_screening_room")
    String vodScreeningRoom;
    @SerializedName("chat_open")
    boolean chatOpen;
    @SerializedName("playlist_url")
    String playlistUrl;
    @SerializedName("social_sharing_url")
    String socialSharingUrl;
    @SerializedName("cover_image")
    CoverImageBestOf365 coverImage;
    /**
     * promotion and episodeMarkers are left untyped, so Gson fills them with its generic map and
     * list representations.
     */
    Object promotion;
    /**
     * The JSON key is_best_of maps here; the accessors are isBestOf and setBestOf.
     */
    @SerializedName("is_best_of")
    boolean isBestOf;
    @SerializedName("vtt_url")
    String vttUrl;
    @SerializedName("unified_id")
    String unifiedId;

    @SerializedName("episode_markers")
    Object[] episodeMarkers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTrainer() {
        return trainer;
    }

    public void setTrainer(String trainer) {
        this.trainer = trainer;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getScheduledStartTime() {
        return scheduledStartTime;
    }

    public void setScheduledStartTime(long scheduledStartTime) {
        this.scheduledStartTime = scheduledStartTime;
    }

    public String getLiveScreeningRoom() {
        return liveScreeningRoom;
    }

    public String getSkynetLiveScreeningRoom() {
        // Example: "abc" becomes "/rooms/abc", while "/rooms/abc" passes through unchanged,
        // because the check looks for "rooms/" anywhere in the string.
        if (liveScreeningRoom.contains("rooms/")) {
            return liveScreeningRoom;
        }
        return "/rooms/" + liveScreeningRoom;
    }

    public void setLiveScreeningRoom(String liveScreeningRoom) {
        this.liveScreeningRoom = liveScreeningRoom;
    }

    public String getVodScreeningRoom() {
        return vodScreeningRoom;
    }

    public void setVodScreeningRoom(String vodScreeningRoom) {
        this.vodScreeningRoom = vodScreeningRoom;
    }

    public boolean isChatOpen() {
        return chatOpen;
    }

    public void setChatOpen(boolean chatOpen) {
        this.chatOpen = chatOpen;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    public String getSocialSharingUrl() {
        return socialSharingUrl;
    }

    public void setSocialSharingUrl(String socialSharingUrl) {
        this.socialSharingUrl = socialSharingUrl;
    }

    public String getCoverImage() {
        // Only the large variant is used; the other sizes in the cover image object are ignored
        // here.
        String coverImageUrl = coverImage.getLarge();

        // A value without "http" anywhere in it is treated as a site-relative path and gets the
        // fixed host prepended. For example, "/img/a.jpg" gains the host prefix, while an absolute
        // URL is returned as is.
        if (!coverImageUrl.contains("http")) {
            coverImageUrl = "http://torlavel.com" + coverImageUrl;
        }
        return coverImageUrl;
    }

    public void setCoverImage(CoverImageBestOf365 coverImage) {
        this.coverImage = coverImage;
    }

    public Object[] getEpisodeMarkers() {
        return episodeMarkers;
    }

    public void setEpisodeMarkers(Object[] episodeMarkers) {
        this.episodeMarkers = episodeMarkers;
    }

    public String getVttUrl() {
        return vttUrl;
    }

    public void setVttUrl(String vttUrl) {
        this.vttUrl = vttUrl;
    }

    public long getContentStartTimecode() {
        return contentStartTimecode;
    }

    public void setContentStartTimecode(long contentStartTimecode) {
        this.contentStartTimecode = contentStartTimecode;
    }

    public boolean isLive() {
        // The comparison ignores case, so "LIVE" and "Live" both count as live; any other text
        // returns false.
        return state.equalsIgnoreCase("live");
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    /**
     * Backed by the JSON key content_end_timecode, although the accessor is named ContentEndTime.
     */
    public long getContentEndTime() {
        return contentEndTime;
    }

    public void setContentEndTime(long contentEndTime) {
        this.contentEndTime = contentEndTime;
    }

    public Object getPromotion() {
        return promotion;
    }

    public void setPromotion(Object promotion) {
        this.promotion = promotion;
    }

    public boolean isBestOf() {
        return isBestOf;
    }

    public void setBestOf(boolean bestOf) {
        isBestOf = bestOf;
    }

    public String getUnifiedId() {
        return unifiedId;
    }

    public void setUnifiedId(String unifiedId) {
        this.unifiedId = unifiedId;
    }
}
