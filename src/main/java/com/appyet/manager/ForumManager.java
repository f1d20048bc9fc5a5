/*
 * ForumManager talks XML-RPC to the forum server named by each Forum module's JsonData, calling
 * methods prefixed with "forum.". getAccount builds and caches one Account per module and also
 * sets current, which signIn uses, so an account must be picked before signing in. A single
 * session string, set by a successful login or sign-up, is shared by all modules and sent with
 * later calls. Every answer is a map whose "result" and "result_text" become an ApiResult.
 */
package com.appyet.manager;

import app.api.result.ApiResult;
import app.core.data.model.Account;
import app.data.forum.Conversation;
import app.data.forum.ConversationBox;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The XML-RPC client of the forum server that a Forum module's JsonData ({"Url": ...}) names.
 * One Account per module; the session of the last signed-in account is kept here.
 */
public class ForumManager {
    public ApplicationContext appContext;
    /**
     * Cached per module id, so the module's JsonData is parsed only once.
     */
    public final Hashtable<Long, Account> accounts = new Hashtable<>();
    public Account current;
    public String session;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized Account getAccount(long moduleId) {
        Account account = accounts.get(moduleId);
        if (account == null) {
            account = new Account();
            account.moduleId = moduleId;
            account.url = JsonParser.parseString(appContext.dataStore.getModule(moduleId).getJsonData())
                    .getAsJsonObject().get("Url").getAsString();
            accounts.put(moduleId, account);
        }
        // Set on every call, including cache hits, so current is always the account of the last
        // module asked for.
        current = account;
        return account;
    }

    public void loadForumInfo(long moduleId) throws Exception {
        Account account = getAccount(moduleId);
        account.forumInfo = call(account, "getInfo");
    }

    public boolean isSignedIn() {
        return session != null;
    }

    /**
     * Signs the current account's user in; the session is kept on success.
     */
    public ApiResult<Void> signIn(String userName, String password) throws Exception {
        if (userName == null || password == null) {
            // A missing name or password fails without contacting the server.
            return new ApiResult<>(false, null, null);
        }
        // current comes from the last getAccount call, so loadForumInfo or another per-module call
        // must run first.
        return startSession(call(current, "login", userName, password));
    }

    public ApiResult<Void> signUp(long moduleId, String userName, String password) throws Exception {
        return startSession(call(getAccount(moduleId), "signUp", userName, password));
    }

    private ApiResult<Void> startSession(Map<String, Object> answer) {
        // The session is kept only when the result is exactly Boolean.TRUE; any other answer
        // leaves the old session in place.
        if (Boolean.TRUE.equals(answer.get("result"))) {
            session = (String) answer.get("session");
        }
        return result(answer, null);
    }

    /**
     * Loads the signed-in user into the account; nothing when no session is open.
     */
    public void loadUser(long moduleId) throws Exception {
        Account account = getAccount(moduleId);
        // getAccount has already run, so current changes even when there is no session and no call
        // is made.
        if (session == null) {
            return;
        }
        Map<String, Object> answer = call(account, "getUser", session);
        if (Boolean.TRUE.equals(answer.get("result"))) {
            Account.User user = new Account.User();
            user.userId = (String) answer.get("user_id");
            // The name arrives as bytes and is decoded with the platform's default charset.
            user.userName = new String((byte[]) answer.get("username"));
            user.avatarUrl = (String) answer.get("icon_url");
            account.user = user;
        }
    }

    public boolean signOut(long moduleId) {
        try {
            // With no session, && stops before the call and false is returned; any exception also
            // gives false. The session itself is not cleared here.
            return session != null && Boolean.TRUE.equals(call(getAccount(moduleId), "logout", session).get("result"));
        } catch (Exception ex) {
            return false;
        }
    }

    public void resetSession() {
        session = null;
    }

    public ApiResult<ConversationBox> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // The offset is page times page size: page 2 with 20 per page asks for rows from 40.
        Map<String, Object> answer = call(getAccount(moduleId), "getConversations", String.valueOf(session), page * pageSize, pageSize);
        ConversationBox box = null;
        // With no "list" in the answer the data is null, while success still comes from the
        // answer's result.
        if (answer.get("list") != null) {
            box = new ConversationBox();
            box.conversations = new ArrayList<>();
            for (Object row : (Object[]) answer.get("list")) {
                Map<String, Object> map = (Map<String, Object>) row;
                Conversation conversation = new Conversation();
                conversation.id = (String) map.get("conv_id");
                conversation.title = (String) map.get("conv_title");
                conversation.author = (String) map.get("author");
                conversation.date = (Date) map.get("date");
                conversation.users = new HashMap<>((Map<String, Object>) map.get("participants"));
                box.conversations.add(conversation);
            }
        }
        return result(answer, box);
    }

    public ApiResult<Void> newConversation(long moduleId, String recipient, String title, String text) throws Exception {
        return result(call(getAccount(moduleId), "newConversation", String.valueOf(session), recipient, title, text), null);
    }

    /**
     * The lines of a list screen: the server's answer to the method, one line per row, each the
     * row's values in the server's order.
     */
    public ApiResult<List<String>> getLines(long moduleId, String method, Object... params) throws Exception {
        Object[] all = new Object[params.length + 1];
        // The session goes first, ahead of the caller's parameters, as the server's first
        // argument.
        all[0] = String.valueOf(session);
        System.arraycopy(params, 0, all, 1, params.length);
        Map<String, Object> answer = call(getAccount(moduleId), method, all);
        List<String> lines = new ArrayList<>();
        if (answer.get("list") != null) {
            for (Object row : (Object[]) answer.get("list")) {
                StringBuilder line = new StringBuilder();
                for (Object value : (Object[]) row) {
                    // Values are joined with " - " and byte arrays are decoded to text: a row
                    // {"Alice", 12} becomes "Alice - 12".
                    line.append(line.length() > 0 ? " - " : "").append(value instanceof byte[] ? new String((byte[]) value) : value);
                }
                lines.add(line.toString());
            }
        }
        return result(answer, lines);
    }

    private static <T> ApiResult<T> result(Map<String, Object> answer, T data) {
        // Success only when "result" is Boolean.TRUE; a missing result counts as failure.
        return new ApiResult<>(Boolean.TRUE.equals(answer.get("result")), (String) answer.get("result_text"), data);
    }

    private Map<String, Object> call(Account account, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A new client is built for every call, from the account's url.
        config.setServerURL(new URL(account.url));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The method name is prefixed, so "getInfo" is sent as "forum.getInfo".
        return (Map<String, Object>) client.execute("forum." + method, params);
    }
}
