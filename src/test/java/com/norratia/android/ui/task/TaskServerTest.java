/*
 * Runs the SDK's ui/task AsyncTasks against a live in-memory API server, doing around them what
 * the screens do (sign-up, sign-in, keeping the session in shared preferences), and checks what
 * their listeners hear. Every listener appends what it receives to the shared list heard, so each
 * check reads the callbacks in the order the tasks were started, and each phase clears heard
 * first. The session the helpers store decides who acts: whichever user signed up or signed in
 * last is the one every later task runs as. Tasks run inline on execute, and their results are
 * read only after idle().
 */
package com.norratia.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.SdkTestBase;
import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.client.api.UploadApi;
import com.norratia.android.server.data.types.FieldType;
import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.task.FollowTask.FollowAction;
import com.norratia.android.ui.task.UserListLoadTask.ListType;
import com.norratia.android.ui.task.VideoFeedTask.FeedType;
import com.norratia.android.ui.task.VideoVisibilityTask.Visibility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The tasks of ui/task, run as the screens run them, against the API stand-in. */
public class TaskServerTest extends SdkTestBase {
    /**
     * Everything the listeners hear, in order of arrival; JUnit makes a new test object for each
     * test, so every test starts with this list empty.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void runTasksAtOnce() {
        // Makes execute run the background work on the calling thread, so tasks started back to
        // back finish in the order they were started; AsyncTask still posts their results to the
        // main looper, hence the idle() before each check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void accountTasks() {
        // heard was empty, so the sign-up left the user at index 0 and the identifier, which is
        // the e-mail address, at index 1.
        assertEquals("alice", signUp("alice").username);
        assertEquals("alice@mail.test", heard.get(1));
        // Signing up stores bobby's session, so the name check and the edits below run as bobby.
        signUp("bobby");
        heard.clear();
        // The server looks names up ignoring case, so ALICE meets the existing alice and the
        // status heard is 1003, username taken; bobby checking his own name would pass.
        new KeyedRequestTask((field, status) -> heard.add(field + ":" + status.status_code), FieldType.USERNAME).execute("ALICE");
        idle();
        assertEquals(List.of("USERNAME:1003"), heard);

        heard.clear();
        // The four edits are heard together at the next idle(), in order. The second password edit
        // still gives secret1 as the old password, which the first edit replaced, so it fails with
        // 1001; the tagline's old value is never compared.
        edit(AccountFieldUpdateTask.FieldType.EMAIL, "bobby@mail.test", "bob@mail.test");
        edit(AccountFieldUpdateTask.FieldType.PASSWORD, "secret1", "secret2");
        edit(AccountFieldUpdateTask.FieldType.PASSWORD, "secret1", "secret3");
        edit(AccountFieldUpdateTask.FieldType.TAGLINE, "", "Hi all");
        idle();
        assertEquals(List.of("EMAIL=bob@mail.test", "PASSWORD=secret2", "PASSWORD:1001", "TAGLINE=Hi all"), heard);

        // Signing in with secret2 proves the password change held; the e-mail is in the answer
        // only because the server shows it to the user itself.
        AuthTokenModel token = signIn("bobby", "secret2");
        assertEquals("bob@mail.test", token.user.email);
        heard.clear();
        // With a valid session the check adds nothing to heard, so the single item is the profile,
        // which the server finds by name whatever its case.
        new SessionCheckTask(heard::add).execute();
        new UserProfileTask(profileListener(), "BOBBY").execute();
        idle();
        assertEquals("Hi all", ((UserModel) heard.get(0)).tagline);
        assertEquals(1, heard.size());
    }

    @Test
    public void videoTasks() throws Exception {
        signUp("alice");
        // Both uploads are alice's, made while her session is stored; bobby's sign-up then makes
        // him the viewer and the liker.
        String older = upload("first"), newer = upload("second");
        String bob = signUp("bobby").id;
        heard.clear();
        // As bobby: one view and one like on the older video, then a plain fetch of his own user
        // page.
        new SimpleStatusTask(viewListener()).execute(older);
        new LikeTask(new LikeTask.LikeListener() {
            public void onSuccess() { heard.add("liked"); }
            public void onFailure(LikeTask task) { heard.add(task.getAction()); }
        }, LikeTask.LikeAction.LIKE).execute(older);
        new StringRequestTask(() -> heard.add("fetched")).execute(SdkState.getServerUrl() + "/users/" + bob);
        idle();
        assertEquals(List.of("viewed", "liked", "fetched"), heard);

        // Newest first even when both uploads share a millisecond, because the server breaks ties
        // in favour of the later upload.
        assertEquals(List.of(newer, older), ids(feed(FeedType.USER, "alice", SortOrder.RECENT)));
        // The game feed takes no user; sorted by views, the older video, viewed once above, leads
        // the unviewed newer one.
        List<VideoModel> viewed = feed(FeedType.GAME, null, SortOrder.MOST_VIEWED);
        assertEquals(List.of(older, newer), ids(viewed));
        VideoModel top = viewed.get(0);
        // is_user_liking is true because bobby, who liked the video, is still the session user.
        assertEquals("1 1 true", top.view_count + " " + top.like_count + " " + top.is_user_liking);

        // Back as alice, the owner, to make the older video private and delete the newer one.
        signIn("alice", "secret1");
        heard.clear();
        new VideoVisibilityTask(new VideoVisibilityTask.ActionCallback() {
            public void onSuccess(VideoVisibilityTask task, VideoModel video) { heard.add(task.visibility); }
            public void onError(VideoVisibilityTask task) { heard.add("error"); }
        }, Visibility.PRIVATE, top).execute();
        new VideoRequestTask(videoListener(), viewed.get(1)).execute();
        idle();
        // The account feed below confirms that the VideoRequestTask removed the newer video.
        assertEquals(List.of(Visibility.PRIVATE, "deleted " + newer), heard);
        // The account feed lists the owner's own private videos too, with user_private set.
        List<VideoModel> own = feed(FeedType.ACCOUNT, null, SortOrder.RECENT);
        assertEquals(List.of(older), ids(own));
        assertTrue(own.get(0).user_private);
    }

    @Test
    public void commentTasks() throws Exception {
        signUp("alice");
        String video = upload("clip");
        signUp("bobby");
        heard.clear();
        // Posts 21 comments by bobby, one more than a page of 20, straight through ServerRequest
        // rather than through a task.
        for (int i = 0; i < 21; i++) {
            ServerRequest.send("POST", "/videos/" + video + "/comments", Map.of("text", "c" + i), CommentModel.class);
        }
        List<CommentModel> comments = new ArrayList<>();
        CommentsLoadTask.CommentsLoadListener pages = new CommentsLoadTask.CommentsLoadListener() {
            public void onPageLoaded(String next, int total) { heard.add(next + "/" + total); }
            public void onError() { heard.add("error"); }
        };
        // The first page (token null) holds 20 comments and names "20" as the next token; loading
        // that token into the same list adds the last comment and gives no next token, so heard
        // gets 20/21 and then null/21.
        new CommentsLoadTask(comments, pages, video, null).execute();
        idle();
        new CommentsLoadTask(comments, pages, video, "20").execute();
        idle();
        assertEquals(List.of("20/21", "null/21"), heard);
        // Comments come newest first, so index 0 is c20 and index 20 is c0.
        assertEquals("c20 bobby c0", comments.get(0).text + " " + comments.get(0).username + " " + comments.get(20).text);

        // bobby wrote the comment, so he may delete it; the delete is heard before the reload,
        // which now counts 20, and 20 fit in one page.
        new CommentDeleteTask(deleteListener(), comments.get(0)).execute();
        new CommentsLoadTask(new ArrayList<>(), pages, video, null).execute();
        idle();
        // The delete listener gets back the very CommentModel object that was handed to the task.
        assertSame(comments.get(0), heard.get(2));
        assertEquals("null/20", heard.get(3));
    }

    @Test
    public void followAndNotificationTasks() {
        // bobby signed up last, so it is bobby who follows alice.
        UserModel alice = signUp("alice"), bob = signUp("bobby");
        FollowTask.FollowListener follow = new FollowTask.FollowListener() {
            public void onFollowUnfollowSuccess(FollowTask task) { heard.add(task.getAction() + " " + task.getUser().username); }
            public void onFollowUnfollowFailure(FollowTask task, StatusModel s) { heard.add(s); }
        };
        new FollowTask(follow, FollowAction.FOLLOW, alice).execute();
        idle();
        assertEquals("FOLLOW alice", last());
        // users() also checks that the total the listener heard equals the number of users loaded.
        assertEquals(List.of("bobby"), users(ListType.FOLLOWERS, alice.id));
        assertEquals(List.of("alice"), users(ListType.FOLLOWING, bob.id));

        signIn("alice", "secret1");
        // As alice: bobby's follow left her exactly one unread notice.
        assertEquals(1, badge());
        List<NotificationModel> notes = new ArrayList<>();
        new NotificationListTask(notes, new NotificationListTask.NotificationListListener() {
            public void onPageLoaded(String next) { heard.add("page " + next); }
            public void onFailure(StatusModel s) { heard.add(s); }
        }, null).execute();
        idle();
        assertEquals("page null", last());
        NotificationModel note = notes.get(0);
        // A follow notice has no video, so its action is of type USER and points at the follower.
        assertEquals(NotificationModel.Action.Type.USER, note.action.action_type);
        assertEquals(bob.id + " bobby", note.action.user_id + " " + note.icon_user.username);

        heard.clear();
        new NotificationDetailTask(new NotificationDetailTask.NotificationDetailListener() {
            public void onDetailLoaded(NotificationDetailTask task, NotificationDetailModel d) { heard.add(d); }
            public void onDetailFailed(StatusModel s) { heard.add(s); }
        }, note.id, note.action.action_type).execute();
        // Detail and read are heard in the order they were started; the read listener gets back
        // the same note object.
        new NotificationReadTask(new NotificationReadTask.NotificationReadListener() {
            public void onSuccess(NotificationReadTask task) { heard.add(task.getNotification()); }
            public void onReadFailed(StatusModel s) { heard.add(s); }
        }, note).execute();
        idle();
        NotificationDetailModel detail = (NotificationDetailModel) heard.get(0);
        assertEquals("bobby started following you", detail.header_text);
        assertEquals("bobby", detail.user_list.user_list.get(0).username);
        assertSame(note, heard.get(1));
        // Once read, the notice no longer counts towards the badge.
        assertEquals(0, badge());

        signIn("bobby", "secret1");
        // Unfollow as bobby; alice's follower list, and its total, drop to zero.
        new FollowTask(follow, FollowAction.UNFOLLOW, alice).execute();
        idle();
        assertEquals(List.of(), users(ListType.FOLLOWERS, alice.id));
    }

    @Test
    public void failuresReachTheListeners() throws Exception {
        signUp("alice");
        VideoModel clip = new VideoModel();
        clip.video_id = upload("clip");
        // ServerRequest.send answers at once; the comment is alice's, on her own video.
        CommentModel comment = ServerRequest.send("POST", "/videos/" + clip.video_id + "/comments", Map.of("text", "mine"), CommentModel.class).response;

        // An error status: someone else's comment and video, a user or video that does not exist.
        signUp("bobby");
        heard.clear();
        // bobby may delete neither alice's comment nor her video; the comment listener hears no
        // status, only that the delete failed.
        new CommentDeleteTask(deleteListener(), comment).execute();
        new VideoRequestTask(videoListener(), clip).execute();
        new UserProfileTask(profileListener(), "nobody").execute();
        // A failed string fetch calls nothing, which is why five items are heard and not six.
        new StringRequestTask(() -> heard.add("fetched")).execute(SdkState.getServerUrl() + "/users/nobody");
        new SimpleStatusTask(viewListener()).execute("v404");
        // Invalid credentials, as SignInFragment tells them apart.
        new AuthTokenTask(authListener()).execute("alice", "wrong1");
        idle();
        assertEquals("not deleted", heard.get(0));
        // In order: the refused video delete (1009), the unknown profile (1008), the view of an
        // unknown video (1008) and the wrong password (1001).
        assertEquals(List.of(1009, 1008, 1008, 1001), heard.subList(1, 5).stream().map(s -> ((StatusModel) s).status_code).toList());
        assertEquals(5, heard.size());

        // An invalid token, as VideoListFragment and the session check see it.
        Norratia.getSharedPreferences().edit().putString("NorratiaAuthToken", "stale").commit();
        heard.clear();
        new SessionCheckTask(heard::add).execute();
        new UserProfileTask(profileListener(), "alice").execute();
        idle();
        // Both tasks fail on the token before any user is looked up, so even the profile of the
        // existing alice is refused.
        assertTrue(StatusModel.ERROR_INVALID_USER_TOKEN.equals(heard.get(0)));
        assertTrue(StatusModel.ERROR_INVALID_USER_TOKEN.equals(heard.get(1)));

        // No server: the tasks hear a failure without a status.
        server.stop();
        // With no server, the failure callbacks get a null status: auth and feed add null, and the
        // badge listener adds its own text.
        heard.clear();
        new AuthTokenTask(authListener()).execute("alice", "secret1");
        new BadgeCountTask(badgeListener()).execute();
        List<VideoModel> none = new ArrayList<>();
        new VideoFeedTask(none, feedListener(), FeedType.GAME, null, SortOrder.RECENT, null).execute();
        idle();
        assertEquals(Arrays.asList(null, "no count", null), heard);
        // A failed feed leaves the list it was given empty.
        assertTrue(none.isEmpty());
        server.start(0);
    }

    // ---- what the screens do around the tasks, and what the listeners hear

    private UserModel signUp(String name) {
        new ProfileCreateTask(new ProfileCreateTask.ProfileCreateListener() {
            public void onProfileCreated(UserModel user, String identifier, String authToken) {
                heard.add(user);
                heard.add(identifier);
                // Storing the session makes the new user the one all later tasks act as.
                store(user, authToken);
            }
            public void onProfileFailed(StatusModel status) { heard.add(status); }
        }).execute(name, "secret1", name + "@mail.test");
        idle();
        // On success the user is second to last, just before the identifier; a failure adds a
        // single status instead, and this cast would throw.
        return (UserModel) heard.get(heard.size() - 2);
    }

    private AuthTokenModel signIn(String name, String password) {
        new AuthTokenTask(authListener()).execute(name, password);
        idle();
        // The last item is the token model; a failed sign-in would leave a status there, and the
        // cast would throw.
        AuthTokenModel model = (AuthTokenModel) last();
        store(model.user, model.auth_token);
        return model;
    }

    private static void store(UserModel user, String token) {
        // commit() writes at once, so the next task reads the new session; the user model is kept
        // as Gson JSON.
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", user.username)
                .putString("NorratiaAuthToken", token).putString("NorratiaUserModel", new Gson().toJson(user)).commit();
    }

    private static String upload(String title) throws Exception {
        UploadIntentModel upload = new UploadIntentModel();
        upload.user_title = title;
        // Three bytes hold no movie header, so the server records a duration of 0.
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return UploadApi.uploadVideo(upload, file, null, null).response.video_id;
    }

    private void edit(AccountFieldUpdateTask.FieldType type, String old, String value) {
        // Starts the edit without idle(); the caller idles once for several edits.
        new AccountFieldUpdateTask(new AccountFieldUpdateTask.FieldUpdateListener() {
            public void onFieldUpdated(AccountFieldUpdateTask task, String value) { heard.add(task.fieldType + "=" + value); }
            public void onFieldUpdateFailed(AccountFieldUpdateTask task, StatusModel s) { heard.add(task.fieldType + ":" + s.status_code); }
        }, type).execute(old, value);
    }

    private List<VideoModel> feed(FeedType type, String user, SortOrder order) {
        List<VideoModel> videos = new ArrayList<>();
        new VideoFeedTask(videos, feedListener(), type, user, order, null).execute();
        idle();
        // The total the listener heard must equal the number loaded, so the whole feed fit in one
        // page.
        assertEquals(videos.size(), last());
        return videos;
    }

    private List<String> users(ListType type, String userId) {
        List<UserModel> users = new ArrayList<>();
        new UserListLoadTask(users, new UserListLoadTask.UserListLoadListener() {
            public void onPageLoaded(String next, int total) { heard.add(total); }
            public void onFailure(StatusModel s) { heard.add(s); }
        }, type, null).execute(userId);
        idle();
        assertEquals(users.size(), last());
        return users.stream().map(u -> u.username).toList();
    }

    private int badge() {
        new BadgeCountTask(badgeListener()).execute();
        idle();
        // Returns the count the listener added; a failure would leave a String there, and the cast
        // would throw.
        return (Integer) last();
    }

    private static List<String> ids(List<VideoModel> videos) {
        return videos.stream().map(v -> v.video_id).toList();
    }

    private Object last() {
        return heard.get(heard.size() - 1);
    }

    private BadgeCountTask.BadgeCountListener badgeListener() {
        return new BadgeCountTask.BadgeCountListener() {
            public void onCountLoaded(int count) { heard.add(count); }
            public void onFailure() { heard.add("no count"); }
        };
    }

    private SimpleStatusTask.Callback viewListener() {
        return new SimpleStatusTask.Callback() {
            public void onSuccess() { heard.add("viewed"); }
            public void onError(StatusModel error) { heard.add(error); }
        };
    }

    private AuthTokenTask.SignInListener authListener() {
        return new AuthTokenTask.SignInListener() {
            public void onAuthToken(AuthTokenModel model) { heard.add(model); }
            public void onError(StatusModel error) { heard.add(error); }
        };
    }

    private VideoFeedTask.FeedLoadListener feedListener() {
        return new VideoFeedTask.FeedLoadListener() {
            public void onFeedLoaded(VideoFeedTask task, String next, int total) { heard.add(total); }
            public void onError(StatusModel error) { heard.add(error); }
        };
    }

    private UserProfileTask.UserProfileListener profileListener() {
        return new UserProfileTask.UserProfileListener() {
            public void onUserLoaded(UserModel user) { heard.add(user); }
            public void onUserFailed(StatusModel status) { heard.add(status); }
        };
    }

    private VideoRequestTask.VideoRequestListener videoListener() {
        return new VideoRequestTask.VideoRequestListener() {
            public void onVideoSuccess(VideoModel video) { heard.add("deleted " + video.video_id); }
            public void onVideoFailure(VideoModel video, StatusModel status) { heard.add(status); }
        };
    }

    private CommentDeleteTask.CommentDeleteListener deleteListener() {
        return new CommentDeleteTask.CommentDeleteListener() {
            public void onCommentDeleted(CommentModel comment) { heard.add(comment); }
            public void onError() { heard.add("not deleted"); }
        };
    }
}
