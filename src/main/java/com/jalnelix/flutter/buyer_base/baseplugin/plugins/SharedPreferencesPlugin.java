/*
 * Gives Flutter page-scoped SharedPreferences over "wdb_shared_preferences". "init" opens one
 * private preferences file per page name. Setters stage changes in one editor per page, and each
 * change is committed either at once or by a later "commit". "getAll" returns a page's
 * "flutter."-prefixed entries decoded back into lists, big integers and doubles, and "clear"
 * removes those entries across several pages. Types SharedPreferences cannot hold are written as
 * strings behind fixed prefixes, and readAll recognises those prefixes. Commits run in an
 * AsyncTask in the background, and the answer comes back on the main thread.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.jalnelix.android.lib.ut.WDUT;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android plugin for Flutter shared preferences functionality.
 */
public class SharedPreferencesPlugin extends SafeFlutterPlugin {

  private static MethodChannel channel;
  /**
   * Filled only by "init". A page missing here makes each setter and remove answer false.
   */
  private Map<String, SharedPreferences> preferencesByPage = new HashMap<>();
  /**
   * Holds one staged editor per page. getEditor creates it lazily and commitPage drops it, so
   * writes after a commit start a fresh editor.
   */
  private Map<String, SharedPreferences.Editor> editorsByPage = new HashMap<>();
  private List<String> pages;

  /**
   * Fixed markers put in front of stored strings so readAll can tell encoded lists, base-36 big
   * integers and doubles from plain strings. setString rejects values that start with the first
   * two.
   */
  private static final String LIST_IDENTIFIER = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";
  private static final String BIG_INTEGER_PREFIX =
      "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy";
  private static final String DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu";

  @Override
  public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_shared_preferences");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = null;
  }

  @Override
  protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) throws Exception {

    String key = call.argument("key");
    // "clear" sends a list of pages under "page"; every other method sends one page name.
    String page = "clear".equals(call.method) ? null : call.argument("page");
    // Each setter and remove unboxes this value, so those calls need it to be sent.
    Boolean commitImmediately = call.argument("commitImmediately");

    try {
      switch (call.method) {
        case "init":
          // Repeated init adds or replaces entries by name and never drops pages registered
          // earlier.
          Context context = WDUT.getApplication();
          pages = call.argument("pages");
          if (pages != null) {
            for (String pageName : pages) {
              SharedPreferences preference = context
                  .getSharedPreferences(pageName, Context.MODE_PRIVATE);
              preferencesByPage.put(pageName, preference);
            }
          }
          result.success(true);
          break;
        case "setBool":
          // Checked before the editor is fetched, since getEditor returns null for a page that was
          // never initialised.
          if (!preferencesByPage.containsKey(page)) {
            result.success(false);
            return;
          }
          SharedPreferences.Editor editor = getEditor(page);
          Boolean setBoolValue = call.argument("value");
          editor.putBoolean(key, setBoolValue);
          // Without an immediate commit the value waits in the staged editor. For example, a
          // setBool followed by getAll before "commit" still reads the old value.
          if (commitImmediately) {
            commitPage(page, result);
          } else {
            result.success(true);
          }
          return;
        case "setDouble":
          // Any numeric value is widened to double and saved as DOUBLE_PREFIX plus
          // Double.toString, so 1.5 is stored as the prefix followed by "1.5".
          Double setDoubleValue = ((Number) call.argument("value")).doubleValue();
          if (!preferencesByPage.containsKey(page)) {
            result.success(false);
            return;
          }
          // Doubles are stored as prefixed strings.
          getEditor(page).putString(key, DOUBLE_PREFIX + setDoubleValue.toString());
          if (commitImmediately) {
            commitPage(page, result);
          } else {
            result.success(true);
          }
          return;
        case "setInt":
          if (!preferencesByPage.containsKey(page)) {
            result.success(false);
            return;
          }
          Number setIntValue = call.argument("value");

          // BigInteger values are written in base 36 behind BIG_INTEGER_PREFIX. toString(36) turns
          // 1295 into "zz".
          if (setIntValue instanceof BigInteger) {
            getEditor(page).putString(
                key, BIG_INTEGER_PREFIX + ((BigInteger) setIntValue).toString(36));
            if (commitImmediately) {
              commitPage(page, result);
            } else {
              result.success(true);
            }
            return;
          }
          // Every other Number is stored as a long through longValue.
          getEditor(page).putLong(key, setIntValue.longValue());
          if (commitImmediately) {
            commitPage(page, result);
          } else {
            result.success(true);
          }
          return;
        case "setString":
          String setStringValue = call.argument("value");

          // Runs before the page check, so a clashing string is an error even when the page is
          // unknown.
          if (setStringValue.startsWith(LIST_IDENTIFIER)
              || setStringValue.startsWith(BIG_INTEGER_PREFIX)) {
            result.error(
                "StorageError",
                "This string cannot be stored as it clashes with special identifier prefixes.",
                null);
            return;
          }
          if (!preferencesByPage.containsKey(page)) {
            result.success(false);
            return;
          }
          getEditor(page).putString(key, setStringValue);
          if (commitImmediately) {
            commitPage(page, result);
          } else {
            result.success(true);
          }
          return;
        case "setStringList":
          List<String> setListValue = call.argument("value");
          if (!preferencesByPage.containsKey(page)) {
            result.success(false);
            return;
          }
          // Lists are serialised by encodeList and stored as one string behind LIST_IDENTIFIER.
          getEditor(page).putString(key, LIST_IDENTIFIER + encodeList(setListValue));
          if (commitImmediately) {
            commitPage(page, result);
          } else {
            result.success(true);
          }
          return;
        case "commit":
          // Answers false when the page has no staged editor, which includes unknown pages.
          commitPage(page, result);
          break;
        case "getAll":
          // Reads the stored preferences directly, so edits still staged in an editor do not show
          // up here.
          result.success(readAll(call.argument("page")));
          return;
        case "remove":
          if (!preferencesByPage.containsKey(page)) {
            result.success(false);
            return;
          }
          getEditor(page).remove(key);
          if (commitImmediately) {
            commitPage(page, result);
          } else {
            result.success(true);
          }
          return;
        case "clear":
          List<String> clearAllPages = call.argument("page");
          // "page" holds a list of page names here. Only keys that readAll reports, those starting
          // with "flutter.", are removed, through a fresh editor rather than the staged one. The
          // registered pages are committed together and answered once.
          List<SharedPreferences.Editor> clearEditors = new ArrayList<>();
          // Unregistered pages are skipped. If none remain, commitEditor gets no editors and
          // answers false.
          for (String clearPage : clearAllPages) {
            if (preferencesByPage.containsKey(clearPage)) {
              Map<String, Object> allClearingPrefs = readAll(clearPage);
              Set<String> keysToClear = allClearingPrefs.keySet();
              final SharedPreferences.Editor sharedPreferenceEditor = preferencesByPage.get(clearPage).edit();

              for (String keyToClear : keysToClear) {
                sharedPreferenceEditor.remove(keyToClear);
              }

              clearEditors.add(sharedPreferenceEditor);
            }
          }
          commitEditor(result, clearEditors.toArray(new SharedPreferences.Editor[0]));
          break;
        default:
          result.notImplemented();
          break;
      }
    } catch (IOException e) {
      result.error("IOException encountered", call.method, e);
    }
  }

  /**
   * Drops the editor from the map as soon as the background commit is scheduled, so a write that
   * arrives meanwhile gets a new editor instead of the one being committed.
   */
  private void commitPage(String page, SafeResult result) {
    if (editorsByPage.containsKey(page)) {
      commitEditor(result, editorsByPage.get(page));
      editorsByPage.remove(page);
    } else {
      result.success(false);
    }
  }

  /**
   * Returns the page's staged editor, creating and storing one on first use. It returns null only
   * for a page that "init" never registered.
   */
  private SharedPreferences.Editor getEditor(String page) {
    if (editorsByPage.containsKey(page)) {
      return editorsByPage.get(page);
    }
    SharedPreferences prefs = preferencesByPage.get(page);
    if (prefs == null) {
      return null;
    }
    editorsByPage.put(page, prefs.edit());
    return editorsByPage.get(page);
  }

  /**
   * commit() runs off the main thread for each editor, and onPostExecute delivers on the main
   * thread whether all of them committed; with no editor the answer is false.
   */
  private void commitEditor(MethodChannel.Result result, SharedPreferences.Editor... editors) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... voids) {
        // Starts true only when there is at least one editor. The &= runs every commit even after
        // one fails, so results true and false end as false.
        boolean committed = editors.length > 0;
        for (SharedPreferences.Editor editor : editors) {
          committed &= editor.commit();
        }
        return committed;
      }

      @Override
      protected void onPostExecute(Boolean value) {
        replyWith(value);
      }

      protected void replyWith(Boolean value) {
        result.success(value);
      }
    }.execute();
  }

  @SuppressWarnings("unchecked")
  private List<String> decodeList(String listString) throws IOException {
    List<String> list;
    ObjectInputStream stream = null;
    try {
      stream = new ObjectInputStream(
          new ByteArrayInputStream(Base64.decode(listString, Base64.DEFAULT)));
      list = (List<String>) stream.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    } finally {
      if (stream != null) stream.close();
    }
    return list;
  }

  /**
   * Serialises the list with ObjectOutputStream and Base64-encodes the bytes with DEFAULT flags,
   * which wrap long output across lines. The flush comes before toByteArray so no buffered bytes
   * are lost.
   */
  private String encodeList(List<String> strings) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ObjectOutputStream listStream = null;
    String listString;
    try {
      listStream = new ObjectOutputStream(byteArrayOutputStream);
      listStream.writeObject(strings);
      listStream.flush();
      listString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    } finally {
      if (listStream != null) listStream.close();
    }
    return listString;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> readAll(String page) throws IOException {
    Map<String, ?> allPrefs = preferencesByPage.get(page).getAll();
    Map<String, Object> filteredPrefs = new HashMap<>();
    for (String key : allPrefs.keySet()) {
      if (!key.startsWith("flutter.")) continue;
      Object value = allPrefs.get(key);
      if (value instanceof String) {
        String stringValue = (String) value;
        if (stringValue.startsWith(LIST_IDENTIFIER)) {
          value =
              decodeList(stringValue.substring(LIST_IDENTIFIER.length()));
        } else if (stringValue.startsWith(BIG_INTEGER_PREFIX)) {
          String encoded = stringValue.substring(BIG_INTEGER_PREFIX.length());
          // Reverses the base-36 encoding, so "zz" after the prefix parses back to 1295.
          value = new BigInteger(encoded, 36);
        } else if (stringValue.startsWith(DOUBLE_PREFIX)) {
          String doubleValue = stringValue.substring(DOUBLE_PREFIX.length());
          value = Double.valueOf(doubleValue);
        }
      } else if (value instanceof Set) {
        // Stored string sets are migrated to the list format.
        List<String> listValue = new ArrayList<>((Set<String>) value);
        // The rewrite commits synchronously on the calling thread. A failed commit throws
        // IOException and stops the whole read.
        if (!preferencesByPage.get(page)
            .edit()
            .remove(key)
            .putString(key, LIST_IDENTIFIER + encodeList(listValue))
            .commit()) {
          throw new IOException("Could not migrate set to list");
        }
        value = listValue;
      }
      filteredPrefs.put(key, value);
    }
    return filteredPrefs;
  }
}
