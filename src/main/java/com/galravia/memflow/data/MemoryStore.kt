/*
 * Keeps memory cards, the folder list, chat history, card snapshots and app settings in one
 * Preferences DataStore, with cards and folders stored as JSON array strings. Callers read through
 * the observe flows, which wrap the DataStore data flow, or through one-time reads of
 * data.first(). Each card or folder mutation runs inside one edit block that parses the current
 * JSON, changes the lists in memory and writes the JSON back, so each read-modify-write is a
 * single transaction. Most of these mutations also stamp localBundleUpdatedAt, which export
 * reports as updated_at and import sets from the bundle.
 */
package com.galravia.memflow.data

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * The delegate keeps one DataStore for the name "memflow_store", so all MemoryStore objects read
 * and write the same preferences file.
 */
internal val Context.memFlowDataStore by preferencesDataStore(name = "memflow_store")

/**
 * Creator name used wherever createdBy is blank after trimming, both when cards are read and when
 * they are saved.
 */
private const val DefaultCardCreator = "Sample-Author"

/**
 * The context serves both the DataStore and the asset and image-reference lookups made while cards
 * are parsed and saved.
 */
class MemoryStore(private val context: Context) {
    /**
     * The whole card list, trashed cards included, lives in this one string, so every card change
     * parses and rewrites the full array.
     */
    internal val cardsKey = androidx.datastore.preferences.core.stringPreferencesKey("cards_json")
    /**
     * Folder list as a JSON array, kept trimmed, distinct and sorted by foldersToJson; it can list
     * folders that no card uses.
     */
    internal val foldersKey = androidx.datastore.preferences.core.stringPreferencesKey("folders_json")
    /**
     * JSON object keyed by card id text, or "global" when no card applies, with each value holding
     * at most the last 30 messages.
     */
    private val chatHistoryKey = androidx.datastore.preferences.core.stringPreferencesKey("ai_chat_history_json")
    /**
     * JSON object keyed by card id text, with each value an array of up to 20 earlier versions of
     * that card, oldest first.
     */
    private val cardArchiveKey = androidx.datastore.preferences.core.stringPreferencesKey("card_archive_json")
    internal val themeModeKey = androidx.datastore.preferences.core.stringPreferencesKey("theme_mode")
    internal val showAiFabKey = androidx.datastore.preferences.core.booleanPreferencesKey("show_ai_fab")
    internal val driveSyncEnabledKey = androidx.datastore.preferences.core.booleanPreferencesKey("drive_sync_enabled")
    /**
     * Removed rather than stored blank, so a cleared sync time leaves no key behind.
     */
    internal val driveLastSyncAtKey = androidx.datastore.preferences.core.stringPreferencesKey("drive_last_sync_at")
    /**
     * Instant.now() text, stamped by touchLocalBundleUpdatedAt or set from an imported bundle;
     * export reports it as updated_at.
     */
    internal val localBundleUpdatedAtKey = androidx.datastore.preferences.core.stringPreferencesKey("local_bundle_updated_at")
    internal val driveInitialUploadDoneKey = androidx.datastore.preferences.core.booleanPreferencesKey("drive_initial_upload_done")
    internal val libraryGuideSeenKey = androidx.datastore.preferences.core.booleanPreferencesKey("library_guide_seen")
    internal val feedSelectedFolderKey = androidx.datastore.preferences.core.stringPreferencesKey("feed_selected_folder")
    internal val feedSelectedFoldersKey = androidx.datastore.preferences.core.stringPreferencesKey("feed_selected_folders")
    internal val feedRandomModeKey = androidx.datastore.preferences.core.booleanPreferencesKey("feed_random_mode")
    internal val feedRandomSeedKey = androidx.datastore.preferences.core.intPreferencesKey("feed_random_seed")
    internal val feedCurrentCardIdKey = androidx.datastore.preferences.core.longPreferencesKey("feed_current_card_id")
    internal val feedRevealAnswerKey = androidx.datastore.preferences.core.booleanPreferencesKey("feed_reveal_answer")
    internal val feedInlineEditModeKey = androidx.datastore.preferences.core.booleanPreferencesKey("feed_inline_edit_mode")
    internal val feedLaunchNonceKey = androidx.datastore.preferences.core.longPreferencesKey("feed_launch_nonce")
    internal val feedAssistantOpenKey = androidx.datastore.preferences.core.booleanPreferencesKey("feed_assistant_open")
    internal val feedAssistantTargetCardIdKey = androidx.datastore.preferences.core.longPreferencesKey("feed_assistant_target_card_id")
    internal val baseUrlKey = androidx.datastore.preferences.core.stringPreferencesKey("ai_base_url")
    internal val apiKeyKey = androidx.datastore.preferences.core.stringPreferencesKey("ai_api_key")
    internal val modelKey = androidx.datastore.preferences.core.stringPreferencesKey("ai_model")
    internal val visionModelKey = androidx.datastore.preferences.core.stringPreferencesKey("ai_vision_model")
    /**
     * Asset read by examReviewPack on each call; a missing or unparsable file gives an empty pack.
     */
    private val builtinExamBundleAsset = "builtin/exam_review_bundle.json"

    /**
     * Trashed cards, those with deletedAt set, are left out.
     */
    fun observeCards(): Flow<List<MemoryCard>> = CardsMapFlow(context.memFlowDataStore.data, this)

    /**
     * Re-emits on every DataStore change with only the trashed cards, newest deletion first, and
     * parses the full card JSON each time.
     */
    fun observeTrashCards(): Flow<List<MemoryCard>> = TrashCardsFlow(context.memFlowDataStore.data, this)

    fun observeFolders(): Flow<List<String>> = MemoryStoreFoldersFlow(context.memFlowDataStore.data, this)

    /**
     * Absent fields fall back to the Tongyi defaults.
     */
    fun observeAiSettings(): Flow<AiSettings> = AiSettingsMapFlow(context.memFlowDataStore.data, this)

    fun observeThemeMode(): Flow<ThemeMode> = ThemeModeMapFlow(context.memFlowDataStore.data, this)

    fun observeShowAiFab(): Flow<Boolean> = ShowAiFabMapFlow(context.memFlowDataStore.data, this)

    fun observeDriveSyncEnabled(): Flow<Boolean> = MemoryStoreDriveSyncEnabledFlow(context.memFlowDataStore.data, this)

    fun observeDriveLastSyncAt(): Flow<String?> = MemoryStoreDriveLastSyncAtFlow(context.memFlowDataStore.data, this)

    fun observeLocalBundleUpdatedAt(): Flow<String?> = LocalBundleUpdatedAtMapFlow(context.memFlowDataStore.data, this)

    fun observeDriveInitialUploadDone(): Flow<Boolean> = DriveInitialUploadDoneMapFlow(context.memFlowDataStore.data, this)

    fun observeLibraryGuideSeen(): Flow<Boolean> = LibraryGuideSeenMapFlow(context.memFlowDataStore.data, this)

    /**
     * A blank or absent selectedFolder reads back as "全部", all folders.
     */
    fun observeFeedSession(): Flow<FeedSessionState> = MemoryStoreFeedSessionFlow(context.memFlowDataStore.data, this)

    /**
     * Inserts or replaces one card by id inside a single edit. Before it is stored, the incoming
     * card gets a derived folder when its folder is blank, a trimmed or default creator, a cleared
     * quizQuestion and a normalized image reference. A nonzero id with no stored match is appended
     * as is. With archivePrevious set, the stored version of an existing card is snapshotted
     * before being overwritten.
     */
    suspend fun upsertCard(card: MemoryCard, archivePrevious: Boolean = false) {
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            val normalizedCard = normalizeFolder(card).copy(
                quizQuestion = "",
                imageUri = ImageAssetResolver.normalizeStoredReference(
                    context = context,
                    imageRef = card.imageUri,
                ),
                createdBy = normalizeCreatorName(card.createdBy),
            )
            // Id 0 marks a new card, which takes one more than the largest stored id: with ids 3
            // and 7 stored it gets 8, and with no cards it gets 1. Trashed cards count toward that
            // maximum.
            val nextCard = if (normalizedCard.id == 0L) {
                normalizedCard.copy(id = (currentCards.maxOfOrNull { it.id } ?: 0L) + 1L)
            } else {
                normalizedCard
            }
            val index = currentCards.indexOfFirst { it.id == nextCard.id }
            if (index >= 0) {
                // The snapshot is taken from the stored version before the replacement, so the
                // archive records the state being replaced.
                if (archivePrevious) {
                    archiveCardSnapshot(preferences, currentCards[index])
                }
                currentCards[index] = nextCard
            } else {
                currentCards.add(nextCard)
            }
            // A card saved as trashed does not put its folder into the list; restoreCard adds it
            // when the card comes back.
            if (nextCard.deletedAt == null) {
                addFolderIfMissing(currentFolders, nextCard.folder)
            }
            preferences[cardsKey] = cardsToJson(currentCards)
            preferences[foldersKey] = foldersToJson(currentFolders)
            // Stamping within the same edit keeps the timestamp and the card change in one
            // transaction.
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Adds a folder that has no cards. The name is normalized, so a blank name becomes "未分类" and "
     * Notes " matches an existing "Notes". The list and timestamp are rewritten even when nothing
     * was added.
     */
    suspend fun createFolder(name: String) {
        context.memFlowDataStore.edit { preferences ->
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            addFolderIfMissing(currentFolders, name)
            preferences[foldersKey] = foldersToJson(currentFolders)
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Renames a folder in the folder list and on every card that uses it, trashed cards included.
     * Names that are equal after trimming return before any edit, so the timestamp does not
     * change.
     */
    suspend fun renameFolder(oldName: String, newName: String) {
        val normalizedOldName = normalizeFolderName(oldName)
        val normalizedNewName = normalizeFolderName(newName)
        if (normalizedOldName == normalizedNewName) {
            return
        }
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            currentCards.indices.forEach { index ->
                val card = currentCards[index]
                // A blank card folder counts as "未分类", so renaming that folder also moves cards
                // stored with a blank folder.
                val folder = card.folder.ifBlank { "未分类" }
                if (folder == normalizedOldName) {
                    currentCards[index] = card.copy(folder = normalizedNewName)
                }
            }
            // If the new name already exists, distinct folds the two entries into one, so a rename
            // also merges folders: ["A", "B"] with A renamed to B gives ["B"].
            val nextFolders = currentFolders
                .map { folder -> if (normalizeFolderName(folder) == normalizedOldName) normalizedNewName else normalizeFolderName(folder) }
                .distinct()
                .sorted()
            preferences[cardsKey] = cardsToJson(currentCards)
            preferences[foldersKey] = foldersToJson(nextFolders)
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Deletes a folder by moving its cards, trashed ones included, to "未分类"; no card is removed.
     * The "未分类" folder itself cannot be deleted, and that call returns before any edit.
     */
    suspend fun deleteFolder(name: String) {
        val normalizedName = normalizeFolderName(name)
        if (normalizedName == "未分类") {
            return
        }
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            currentCards.indices.forEach { index ->
                val card = currentCards[index]
                val folder = card.folder.ifBlank { "未分类" }
                if (folder == normalizedName) {
                    currentCards[index] = card.copy(folder = "未分类")
                }
            }
            val nextFolders = currentFolders
                .map { folder -> normalizeFolderName(folder) }
                .filterNot { it == normalizedName }
                .toMutableList()
            // "未分类" stays listed only while a non-trashed card is still in it. Trashed cards alone
            // do not keep it.
            if (currentCards.any { it.deletedAt == null && it.folder.ifBlank { "未分类" } == "未分类" }) {
                addFolderIfMissing(nextFolders, "未分类")
            }
            preferences[cardsKey] = cardsToJson(currentCards)
            preferences[foldersKey] = foldersToJson(nextFolders)
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Moves one card and lists the target folder; the old folder stays listed even if it is now
     * empty. An unknown id leaves preferences untouched, the timestamp included. The folder is
     * added even when the moved card is in the trash.
     */
    suspend fun moveCardToFolder(cardId: Long, targetFolder: String) {
        val normalizedFolder = normalizeFolderName(targetFolder)
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            val index = currentCards.indexOfFirst { it.id == cardId }
            if (index >= 0) {
                currentCards[index] = currentCards[index].copy(folder = normalizedFolder)
                addFolderIfMissing(currentFolders, normalizedFolder)
                preferences[cardsKey] = cardsToJson(currentCards)
                preferences[foldersKey] = foldersToJson(currentFolders)
                touchLocalBundleUpdatedAt(preferences)
            }
        }
    }

    /**
     * Soft delete: sets deletedAt to the current time in milliseconds and leaves the folder list
     * alone. Trashing a card that is already trashed resets deletedAt, which restarts its purge
     * window.
     */
    suspend fun moveCardToTrash(cardId: Long) {
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val index = currentCards.indexOfFirst { it.id == cardId }
            if (index >= 0) {
                currentCards[index] = currentCards[index].copy(deletedAt = System.currentTimeMillis())
                preferences[cardsKey] = cardsToJson(currentCards)
                touchLocalBundleUpdatedAt(preferences)
            }
        }
    }

    /**
     * Clears deletedAt and re-lists the card's folder, which may have left the list while the card
     * was trashed, since the folder cleanup steps count only untrashed cards.
     */
    suspend fun restoreCard(cardId: Long) {
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            val index = currentCards.indexOfFirst { it.id == cardId }
            if (index >= 0) {
                val restored = currentCards[index].copy(deletedAt = null)
                currentCards[index] = restored
                addFolderIfMissing(currentFolders, restored.folder)
                preferences[cardsKey] = cardsToJson(currentCards)
                preferences[foldersKey] = foldersToJson(currentFolders)
                touchLocalBundleUpdatedAt(preferences)
            }
        }
    }

    /**
     * Removes the card whether or not it is trashed; an unknown id still rewrites the array and
     * stamps the timestamp. Snapshots under cardArchiveKey and chat history for that id are not
     * touched here.
     */
    suspend fun permanentlyDeleteCard(cardId: Long) {
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).filterNot { it.id == cardId }
            preferences[cardsKey] = cardsToJson(currentCards)
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Permanently removes cards trashed more than ten days ago. This edit does not stamp
     * localBundleUpdatedAt, and it rewrites the card array even when nothing is removed.
     */
    suspend fun purgeExpiredTrash() {
        // Ten days in milliseconds is 864,000,000, so a card trashed eleven days ago falls before
        // the cutoff and is dropped.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty())
            // An untrashed card maps to Long.MAX_VALUE, which is never below the cutoff, so only
            // trashed cards can be dropped.
            val nextCards = currentCards.filter { card ->
                (card.deletedAt ?: Long.MAX_VALUE) >= cutoff
            }
            preferences[cardsKey] = cardsToJson(nextCards)
        }
    }

    /**
     * Applies a review result and saves through upsertCard without archiving. The passed card
     * replaces the stored one whole, so any field changed in the store since the caller read the
     * card is overwritten. An id of 0 would be saved as a new card.
     */
    suspend fun reviewCard(card: MemoryCard, action: ReviewAction) {
        val masteryDelta = when (action) {
            ReviewAction.FORGET -> -0.28f
            ReviewAction.ALMOST -> 0.12f
            ReviewAction.REMEMBER -> 0.26f
        }
        // Mastery is clamped to 0..1: 0.20 after FORGET gives -0.08, stored as 0, and 0.90 after
        // REMEMBER gives 1.16, stored as 1. FORGET clears lastReviewedAt instead of setting it,
        // and reviewCount rises by one for every action.
        val reviewedCard = card.copy(
            mastery = (card.mastery + masteryDelta).coerceIn(0f, 1f),
            reviewCount = card.reviewCount + 1,
            lastReviewedAt = if (action == ReviewAction.FORGET) null else System.currentTimeMillis(),
        )
        upsertCard(reviewedCard)
    }

    /**
     * Saves the AI settings trimmed, with blank models replaced by defaults; a blank base URL or
     * key is stored blank. These keys are not part of the exported bundle, so the bundle timestamp
     * is left alone.
     */
    suspend fun saveAiSettings(settings: AiSettings) {
        context.memFlowDataStore.edit { preferences ->
            preferences[baseUrlKey] = settings.baseUrl.trim()
            preferences[apiKeyKey] = settings.apiKey.trim()
            preferences[modelKey] = settings.model.trim().ifBlank { "qwen-turbo" }
            preferences[visionModelKey] = settings.visionModel.trim().ifBlank { "qwen-vl-ocr-latest" }
        }
    }

    suspend fun saveLibraryGuideSeen(seen: Boolean) {
        context.memFlowDataStore.edit { preferences ->
            preferences[libraryGuideSeenKey] = seen
        }
    }

    /**
     * Card ids of zero or below are removed rather than stored, and observeFeedSession reads them
     * back as null.
     */
    suspend fun saveFeedSession(session: FeedSessionState) {
        // DataStore's edit takes a suspending transform, and FeedSessionEdit implements that
        // function type, so it runs as one transaction just like the lambda edits.
        context.memFlowDataStore.edit(FeedSessionEdit(session, this))
    }

    suspend fun saveThemeMode(themeMode: ThemeMode) {
        context.memFlowDataStore.edit { preferences ->
            preferences[themeModeKey] = themeMode.name
        }
    }

    suspend fun saveShowAiFab(show: Boolean) {
        context.memFlowDataStore.edit { preferences ->
            preferences[showAiFabKey] = show
        }
    }

    suspend fun saveDriveSyncEnabled(enabled: Boolean) {
        context.memFlowDataStore.edit { preferences ->
            preferences[driveSyncEnabledKey] = enabled
        }
    }

    suspend fun saveDriveLastSyncAt(timestamp: String?) {
        // DriveLastSyncEdit removes the key for a null or blank timestamp, so clearing the sync
        // time leaves no stored value.
        context.memFlowDataStore.edit(DriveLastSyncEdit(timestamp, this))
    }

    suspend fun saveDriveInitialUploadDone(done: Boolean) {
        context.memFlowDataStore.edit { preferences ->
            preferences[driveInitialUploadDoneKey] = done
        }
    }

    /**
     * Builds the sync bundle from a one-time snapshot of the store and changes nothing in the
     * DataStore. Trashed cards are left out, and each image reference passes through
     * ensureManagedAsset before export. updated_at falls back to the current time when the store
     * was never stamped.
     */
    suspend fun exportDriveBundleJson(): String {
        val preferences = context.memFlowDataStore.data.first()
        val cards = parseCards(preferences[cardsKey].orEmpty())
            .filter { it.deletedAt == null }
            .map { card ->
                card.copy(
                    imageUri = ImageAssetResolver.ensureManagedAsset(
                        context = context,
                        imageRef = card.imageUri,
                    ),
                )
            }
        val folders = parseFolders(preferences[foldersKey].orEmpty())
        // Cards and folders are embedded as real JSON arrays, not as nested strings, by reparsing
        // the text that cardsToJson and foldersToJson produce.
        return JSONObject()
            .put("version", 1)
            .put("updated_at", preferences[localBundleUpdatedAtKey] ?: Instant.now().toString())
            .put("app", "memflow-android")
            .put("device", Build.MODEL ?: "android")
            .put("cards", JSONArray(cardsToJson(cards)))
            .put("folders", JSONArray(foldersToJson(folders)))
            .toString()
    }

    /**
     * Replaces the local cards and folders with the bundle's contents; local cards are not merged
     * in. JSONObject throws on malformed input before the edit starts, which leaves the store
     * unchanged. A bundle without a cards array clears every local card. Returns the bundle's
     * updated_at, or null when it is missing or blank.
     */
    suspend fun importDriveBundleJson(rawJson: String): String? {
        val root = JSONObject(rawJson)
        val cards = parseCards(root.optJSONArray("cards")?.toString().orEmpty()).map(::normalizeFolder).map { card ->
            card.copy(
                quizQuestion = "",
                imageUri = ImageAssetResolver.normalizeStoredReference(
                    context = context,
                    imageRef = card.imageUri,
                ),
            )
        }
        val rootFolders = parseFolders(root.optJSONArray("folders")?.toString().orEmpty())
        // Folders of trashed cards count here too, and no garbled-name filtering is applied,
        // unlike in mergeVisibleFolders.
        val cardFolders = cards.map { card -> card.folder.ifBlank { "未分类" } }
        val mergedFolders = (rootFolders + cardFolders)
            .map(::normalizeFolderName)
            .distinct()
            .sorted()
        context.memFlowDataStore.edit { preferences ->
            preferences[cardsKey] = cardsToJson(cards)
            preferences[foldersKey] = foldersToJson(mergedFolders)
            // The bundle's own timestamp is stored rather than the current time, so right after an
            // import the local and remote updated_at values compare equal. That timestamp is stored
            // only when the bundle has one; otherwise the current time is used.
            preferences[localBundleUpdatedAtKey] = root.optString("updated_at").ifBlank { Instant.now().toString() }
        }
        // optString returns an empty string for a missing key, and takeIf turns that into null.
        return root.optString("updated_at").takeIf { it.isNotBlank() }
    }

    suspend fun getLocalBundleUpdatedAt(): String? {
        return context.memFlowDataStore.data.first()[localBundleUpdatedAtKey]
    }

    /**
     * Reads the history for one card, or the shared "global" entry when cardId is null. Unparsable
     * stored JSON gives an empty list, entries that are not objects are skipped, and a missing
     * role reads as "assistant".
     */
    suspend fun loadChatHistory(cardId: Long?): List<AiConversationMessage> {
        val key = cardId?.toString() ?: "global"
        val preferences = context.memFlowDataStore.data.first()
        val raw = preferences[chatHistoryKey].orEmpty()
        if (raw.isBlank()) {
            return emptyList()
        }
        return runCatching {
            val array = JSONObject(raw).optJSONArray(key) ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        AiConversationMessage(
                            role = item.optString("role").ifBlank { "assistant" },
                            content = item.optString("content"),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces only this key's history and keeps the others, storing just the last 30 messages: of
     * 45 messages, numbers 16 to 45 are kept. Stored JSON that fails to parse is replaced by a new
     * object, which drops every other key's history. An empty list is stored as an empty array
     * rather than removing the key.
     */
    suspend fun saveChatHistory(cardId: Long?, history: List<AiConversationMessage>) {
        val key = cardId?.toString() ?: "global"
        context.memFlowDataStore.edit { preferences ->
            val root = runCatching { JSONObject(preferences[chatHistoryKey].orEmpty()) }
                .getOrDefault(JSONObject())
            val array = JSONArray()
            history.takeLast(30).forEach { message ->
                array.put(
                    JSONObject()
                        .put("role", message.role)
                        .put("content", message.content)
                )
            }
            root.put(key, array)
            preferences[chatHistoryKey] = root.toString()
        }
    }

    /**
     * Writes the starter pack only when the parsed card list is empty. parseCards also returns
     * empty for unparsable JSON, so that case seeds too. No timestamp is stamped, and a missing
     * asset writes empty lists.
     */
    suspend fun seedDemoCardsIfNeeded() {
        context.memFlowDataStore.edit { preferences ->
            val existingCards = parseCards(preferences[cardsKey].orEmpty())
            if (existingCards.isNotEmpty()) {
                return@edit
            }

            // Starter cards are numbered 1 to n by position, so they start a fresh id space.
            val starter = starterCards()
            preferences[cardsKey] = cardsToJson(starter)
            preferences[foldersKey] = foldersToJson(starter.map { it.folder })
        }
    }

    /**
     * Repairs a card list whose seed cards look garbled. It acts only when at least three cards
     * match looksLikeCorruptedSeedCard. It removes those cards, then appends each pack card whose
     * title is not already present, with ids continuing after the largest remaining id.
     */
    suspend fun repairCorruptedSeedDataIfNeeded() {
        context.memFlowDataStore.edit { preferences ->
            val existingCards = parseCards(preferences[cardsKey].orEmpty())
            val brokenCards = existingCards.filter(::looksLikeCorruptedSeedCard)
            if (brokenCards.size < 3) {
                return@edit
            }

            // Removal matches by id, so any other card that shares a broken card's id is removed
            // as well.
            val nextCards = existingCards.filterNot { card -> brokenCards.any { it.id == card.id } }.toMutableList()
            val nextFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            val knownTitles = nextCards.map { it.title }.toMutableSet()
            var nextId = (nextCards.maxOfOrNull { it.id } ?: 0L) + 1L
            val starterCardsToAdd = examReviewPack()
            starterCardsToAdd.forEach { card ->
                if (card.title !in knownTitles) {
                    // Titles alone decide whether a card is present. Adding each title to
                    // knownTitles keeps a pack with a repeated title from adding that title twice.
                    nextCards += card.copy(id = nextId, quizQuestion = "")
                    knownTitles += card.title
                    addFolderIfMissing(nextFolders, card.folder)
                    nextId += 1
                }
            }

            preferences[cardsKey] = cardsToJson(nextCards)
            // The folder list is rebuilt from the saved folders plus the folders of untrashed
            // cards, with garbled names dropped unless a visible card uses them.
            val visibleCardFolders = nextCards.filter { it.deletedAt == null }.map { card -> card.folder.ifBlank { "未分类" } }
            preferences[foldersKey] = foldersToJson(mergeVisibleFolders(nextFolders, visibleCardFolders))
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Deletes a folder after moving all of its cards, trashed ones included, to targetFolder. It
     * returns before editing when the folder is "未分类" or when the target normalizes to the same
     * name. The target is listed even when no card moved.
     */
    suspend fun deleteFolderMovingCardsToFolder(name: String, targetFolder: String) {
        val normalizedName = normalizeFolderName(name)
        if (normalizedName == "未分类") {
            return
        }
        val normalizedTarget = normalizeFolderName(targetFolder)
        if (normalizedTarget == normalizedName) {
            return
        }
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            currentCards.indices.forEach { index ->
                val card = currentCards[index]
                if (card.folder.ifBlank { "未分类" } == normalizedName) {
                    currentCards[index] = card.copy(folder = normalizedTarget)
                }
            }
            val nextFolders = currentFolders
                .map { normalizeFolderName(it) }
                .filterNot { it == normalizedName }
                .toMutableList()
            addFolderIfMissing(nextFolders, normalizedTarget)
            preferences[cardsKey] = cardsToJson(currentCards)
            preferences[foldersKey] = foldersToJson(nextFolders)
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Deletes a folder and trashes its cards, stamping them all with one time and moving them to
     * "未分类", so restoring one brings it back under "未分类". Cards in that folder that were already
     * trashed get the new time too, which restarts their purge window.
     */
    suspend fun deleteFolderMovingCardsToTrash(name: String) {
        val normalizedName = normalizeFolderName(name)
        if (normalizedName == "未分类") {
            return
        }
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            val trashTimestamp = System.currentTimeMillis()
            currentCards.indices.forEach { index ->
                val card = currentCards[index]
                if (card.folder.ifBlank { "未分类" } == normalizedName) {
                    currentCards[index] = card.copy(
                        folder = "未分类",
                        deletedAt = trashTimestamp,
                    )
                }
            }
            val nextFolders = currentFolders
                .map { normalizeFolderName(it) }
                .filterNot { it == normalizedName }
                .toMutableList()
            // Same rule as in deleteFolder: "未分类" is listed only while an untrashed card is in it.
            if (currentCards.any { it.deletedAt == null && it.folder.ifBlank { "未分类" } == "未分类" }) {
                addFolderIfMissing(nextFolders, "未分类")
            }
            preferences[cardsKey] = cardsToJson(currentCards)
            preferences[foldersKey] = foldersToJson(nextFolders)
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Cleans the folder list by adding the folders of untrashed cards and dropping garbled names
     * that no visible card uses. An empty list is left as it is.
     */
    suspend fun repairCorruptedFoldersIfNeeded() {
        context.memFlowDataStore.edit { preferences ->
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty())
            if (currentFolders.isEmpty()) {
                return@edit
            }
            val visibleCardFolders = parseCards(preferences[cardsKey].orEmpty())
                .filter { it.deletedAt == null }
                .map { card -> card.folder.ifBlank { "未分类" } }
            val cleanedFolders = mergeVisibleFolders(currentFolders, visibleCardFolders)
            // parseFolders already returns the normalized, distinct, sorted form that
            // mergeVisibleFolders produces, so equal lists mean there is nothing to clean, and
            // repeated calls write nothing.
            if (cleanedFolders != currentFolders) {
                preferences[foldersKey] = foldersToJson(cleanedFolders)
                touchLocalBundleUpdatedAt(preferences)
            }
        }
    }

    /**
     * Merges the built-in pack into the stored cards, matching each pack card by title and cue
     * question. An unmatched card is appended with a new id, a matched card has its content
     * refreshed from the pack, and extra matches are removed. Returns before editing when the pack
     * is empty.
     */
    suspend fun ensureExamReviewPackImported() {
        val importedCards = examReviewPack()
        if (importedCards.isEmpty()) {
            return
        }
        context.memFlowDataStore.edit { preferences ->
            val currentCards = parseCards(preferences[cardsKey].orEmpty()).toMutableList()
            val currentFolders = parseFolders(preferences[foldersKey].orEmpty()).toMutableList()
            // Folder name of the built-in pack. It is dropped from the list below and comes back
            // only if an untrashed card still uses it.
            val importedFolder = "金工复习题"
            // Computed once and raised only on append, so removals in later iterations never lower
            // the ids handed out.
            var nextId = (currentCards.maxOfOrNull { it.id } ?: 0L) + 1L
            var changed = false
            importedCards.forEach { card ->
                val normalizedCard = normalizeFolder(card).copy(quizQuestion = "")
                // Indices are recomputed for each pack card because earlier iterations may have
                // removed cards and shifted positions.
                val duplicateIndices = currentCards.mapIndexedNotNull { index, current ->
                    index.takeIf { current.title == normalizedCard.title && current.cueQuestion == normalizedCard.cueQuestion }
                }
                // Prefer a copy the user has already moved out of the built-in folder.
                val primaryIndex = duplicateIndices.firstOrNull {
                    currentCards[it].folder != importedFolder
                } ?: duplicateIndices.firstOrNull()
                if (primaryIndex == null) {
                    currentCards += normalizedCard.copy(id = nextId)
                    nextId += 1
                    changed = true
                    return@forEach
                }

                val current = currentCards[primaryIndex]
                // The refresh keeps id, title, cue question, mnemonic, folder, mastery, review
                // count, mark and timestamps, so the user's progress and placement survive. Only
                // the content fields and createdBy come from the pack.
                val cleaned = current.copy(
                    answer = normalizedCard.answer,
                    summary = normalizedCard.summary,
                    pitfall = normalizedCard.pitfall,
                    quizQuestion = "",
                    sourceText = normalizedCard.sourceText,
                    imageUri = normalizedCard.imageUri,
                    tags = normalizedCard.tags,
                    createdBy = normalizedCard.createdBy,
                )
                if (cleaned != current) {
                    currentCards[primaryIndex] = cleaned
                    changed = true
                }

                // Removing from the highest index down keeps the lower indices valid: with
                // duplicates at 2, 5 and 9 and primary 5, index 9 goes first, then 2.
                duplicateIndices
                    .filterNot { it == primaryIndex }
                    .sortedDescending()
                    .forEach { duplicateIndex ->
                        currentCards.removeAt(duplicateIndex)
                        changed = true
                    }
            }
            // If nothing changed, there is no write and no timestamp stamp.
            if (!changed) {
                return@edit
            }
            preferences[cardsKey] = cardsToJson(currentCards)
            val nextFolders = currentFolders.filterNot { normalizeFolderName(it) == importedFolder }
            val visibleCardFolders = currentCards.filter { it.deletedAt == null }.map { card -> card.folder.ifBlank { "未分类" } }
            preferences[foldersKey] = foldersToJson(mergeVisibleFolders(nextFolders, visibleCardFolders))
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Pack cards are renumbered 1 to n by position; the pack's own ids are ignored.
     */
    private fun starterCards(): List<MemoryCard> = examReviewPack().mapIndexed { index, card ->
        card.copy(id = index + 1L, quizQuestion = "")
    }

    /**
     * Fills blank creators with defaultCreator and trims the rest. It compares the reserialized
     * JSON with the stored text and writes only when they differ, so a stored array whose layout
     * differs from cardsToJson output is rewritten once even when no creator changes.
     */
    suspend fun ensureCardCreatorsAssigned(defaultCreator: String = DefaultCardCreator) {
        context.memFlowDataStore.edit { preferences ->
            val rawCardsJson = preferences[cardsKey].orEmpty()
            val currentCards = parseCards(rawCardsJson)
            if (currentCards.isEmpty()) {
                return@edit
            }

            val normalizedCards = currentCards.map { card ->
                card.copy(
                    createdBy = normalizeCreatorName(card.createdBy.ifBlank { defaultCreator }),
                )
            }
            val normalizedJson = cardsToJson(normalizedCards)
            if (normalizedJson == rawCardsJson) {
                return@edit
            }

            preferences[cardsKey] = normalizedJson
            touchLocalBundleUpdatedAt(preferences)
        }
    }

    /**
     * Reads the built-in bundle asset on each call; a read failure or invalid JSON returns an
     * empty list. Cards keep the bundle's ids, and callers assign their own.
     */
    private fun examReviewPack(): List<MemoryCard> {
        val raw = runCatching {
            context.assets.open(builtinExamBundleAsset).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrElse { return emptyList() }
        val root = runCatching { JSONObject(raw) }.getOrElse { return emptyList() }
        return parseCards(root.optJSONArray("cards")?.toString().orEmpty())
            .map(::normalizeFolder)
            .map { card ->
                card.copy(
                    quizQuestion = "",
                    imageUri = ImageAssetResolver.normalizeStoredReference(
                        context = context,
                        imageRef = card.imageUri,
                    ),
                )
            }
    }

    /**
     * Fills a blank folder from the tags or title, then normalizes the folder and creator; a
     * folder that is already set is only trimmed.
     */
    private fun normalizeFolder(card: MemoryCard): MemoryCard {
        val folder = card.folder.ifBlank { deriveFolderName(card.tags, card.title) }
        return card.copy(
            createdBy = normalizeCreatorName(card.createdBy),
            folder = normalizeFolderName(folder),
        )
    }

    private fun normalizeCreatorName(name: String): String = name.trim().ifBlank { DefaultCardCreator }

    /**
     * Takes the first non-blank tag after splitting on the four separators, else the title's first
     * six characters, else "未分类". Tags "Lathe·Turning" give "Lathe", and blank tags with the title
     * "Thread cutting" give "Thread".
     */
    private fun deriveFolderName(tags: String, title: String): String {
        return tags.split("·", "•", ",", "，")
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() }
            ?: title.take(6).ifBlank { "未分类" }
    }

    /**
     * Most folder comparisons in this class go through this function, so " A " and "A" count as
     * the same folder.
     */
    internal fun normalizeFolderName(name: String): String = name.trim().ifBlank { "未分类" }

    /**
     * Appends the normalized name unless a normalized equal is already present. The list is not
     * sorted here; foldersToJson sorts it on write.
     */
    private fun addFolderIfMissing(folders: MutableList<String>, name: String) {
        val normalizedName = normalizeFolderName(name)
        if (folders.none { normalizeFolderName(it) == normalizedName }) {
            folders += normalizedName
        }
    }

    // Drops folder names that look garbled unless a visible card still uses them.
    internal fun mergeVisibleFolders(savedFolders: List<String>, cardFolders: List<String>): List<String> =
        savedFolders
            .plus(cardFolders)
            .map { normalizeFolderName(it) }
            .filterNot { folder ->
                looksLikeCorruptedFolderName(folder) && folder !in cardFolders.map { normalizeFolderName(it) }
            }
            .distinct()
            .sorted()

    /**
     * Flags a card only when all three tests hold. First, there are at least 12 question marks
     * across six fields. Second, at least two of title, cue question, summary and answer hold
     * three or more each. Third, the source text starts with four of them, or folder and tags both
     * hold four or more. A title, cue question and summary of four marks each, plus a "????"
     * source text, give 16 and pass.
     */
    private fun looksLikeCorruptedSeedCard(card: MemoryCard): Boolean {
        val suspiciousCharCount = listOf(
            card.title,
            card.cueQuestion,
            card.summary,
            card.sourceText,
            card.tags,
            card.folder,
        ).sumOf { value ->
            value.count { char -> char == '?' }
        }
        val collapsedTextCount = listOf(card.title, card.cueQuestion, card.summary, card.answer)
            .count { value -> value.count { it == '?' } >= 3 }
        val sourceOrFolderLooksGarbled = card.sourceText.startsWith("????") ||
            (card.folder.count { it == '?' } >= 4 && card.tags.count { it == '?' } >= 4)
        return suspiciousCharCount >= 12 && collapsedTextCount >= 2 && sourceOrFolderLooksGarbled
    }

    /**
     * Two or more question marks after normalizing count as garbled: "??" is garbled, "What?" is
     * not.
     */
    private fun looksLikeCorruptedFolderName(name: String): Boolean {
        return normalizeFolderName(name).count { it == '?' } >= 2
    }

    /**
     * Skips blank entries and normalizes the rest, returning them distinct and sorted. Any parse
     * failure yields an empty list.
     */
    internal fun parseFolders(rawJson: String): List<String> {
        if (rawJson.isBlank()) {
            return emptyList()
        }
        return runCatching {
            val array = JSONArray(rawJson)
            buildList {
                for (index in 0 until array.length()) {
                    val name = array.optString(index)
                    if (name.isNotBlank()) {
                        add(normalizeFolderName(name))
                    }
                }
            }.distinct().sorted()
        }.getOrDefault(emptyList())
    }

    /**
     * Normalizes, deduplicates and sorts before writing, so the stored folder list has one
     * canonical form whatever order callers pass.
     */
    internal fun foldersToJson(folders: List<String>): String {
        val array = JSONArray()
        folders.map { normalizeFolderName(it) }.distinct().sorted().forEach { array.put(it) }
        return array.toString()
    }

    /**
     * Parses the stored card array. Blank or unparsable input gives an empty list, and entries
     * that are not objects are skipped. Missing fields take defaults: id 0, mastery 0, and null
     * lastReviewedAt and deletedAt for absent or non-positive values. A missing createdAt becomes
     * the current time at each parse until the card is saved. quizQuestion is always empty, and a
     * blank folder is derived but not normalized here.
     */
    internal fun parseCards(rawJson: String): List<MemoryCard> {
        if (rawJson.isBlank()) {
            return emptyList()
        }

        return runCatching {
            val array = JSONArray(rawJson)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        MemoryCard(
                            id = item.optLong("id"),
                            title = item.optString("title"),
                            cueQuestion = item.optString("cueQuestion"),
                            answer = item.optString("answer"),
                            summary = item.optString("summary"),
                            mnemonic = item.optString("mnemonic"),
                            pitfall = item.optString("pitfall"),
                            quizQuestion = "",
                            sourceText = item.optString("sourceText"),
                            imageUri = ImageAssetResolver.normalizeStoredReference(
                                context = context,
                                imageRef = item.optString("imageUri").takeIf { it.isNotBlank() },
                            ),
                            tags = item.optString("tags"),
                            createdBy = normalizeCreatorName(item.optString("createdBy")),
                            folder = item.optString("folder").ifBlank {
                                deriveFolderName(item.optString("tags"), item.optString("title"))
                            },
                            mastery = item.optDouble("mastery", 0.0).toFloat(),
                            reviewCount = item.optInt("reviewCount", 0),
                            isMarked = item.optBoolean("isMarked", false),
                            lastReviewedAt = item.optLong("lastReviewedAt", -1L).takeIf { it > 0L },
                            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                            deletedAt = item.optLong("deletedAt", -1L).takeIf { it > 0L },
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps the list order, with each card passed through cardToJson.
     */
    private fun cardsToJson(cards: List<MemoryCard>): String {
        val array = JSONArray()
        cards.forEach { card ->
            array.put(cardToJson(card))
        }
        return array.toString()
    }

    /**
     * quizQuestion is written as empty and the folder is normalized. A null lastReviewedAt or
     * deletedAt makes org.json's put remove the key, and parseCards's -1 defaults turn the missing
     * keys back into null.
     */
    private fun cardToJson(card: MemoryCard): JSONObject = JSONObject()
        .put("id", card.id)
        .put("title", card.title)
        .put("cueQuestion", card.cueQuestion)
        .put("answer", card.answer)
        .put("summary", card.summary)
        .put("mnemonic", card.mnemonic)
        .put("pitfall", card.pitfall)
        .put("quizQuestion", "")
        .put("sourceText", card.sourceText)
        .put(
            "imageUri",
            ImageAssetResolver.normalizeStoredReference(
                context = context,
                imageRef = card.imageUri,
            ),
        )
        .put("tags", card.tags)
        .put("createdBy", card.createdBy)
        .put("folder", normalizeFolderName(card.folder))
        .put("mastery", card.mastery.toDouble())
        .put("reviewCount", card.reviewCount)
        .put("isMarked", card.isMarked)
        .put("lastReviewedAt", card.lastReviewedAt)
        .put("createdAt", card.createdAt)
        .put("deletedAt", card.deletedAt)

    /**
     * Runs inside the caller's edit and writes to the same preferences. A card with id 0 is not
     * archived. Each snapshot stores archivedAt and the card JSON under the card's id, and only
     * the last 20 are kept. Stored archive JSON that fails to parse is replaced by a new object,
     * which drops the snapshots of other cards.
     */
    private fun archiveCardSnapshot(
        preferences: androidx.datastore.preferences.core.MutablePreferences,
        card: MemoryCard,
    ) {
        if (card.id == 0L) {
            return
        }
        val root = runCatching { JSONObject(preferences[cardArchiveKey].orEmpty()) }
            .getOrDefault(JSONObject())
        val key = card.id.toString()
        val currentArray = root.optJSONArray(key) ?: JSONArray()
        val snapshot = JSONObject()
            .put("archivedAt", System.currentTimeMillis())
            .put("card", cardToJson(card))
        currentArray.put(snapshot)

        val trimmedArray = JSONArray()
        // With 20 snapshots already stored, the new one makes 21, so startIndex is 1 and the
        // oldest is dropped.
        val startIndex = maxOf(0, currentArray.length() - 20)
        for (index in startIndex until currentArray.length()) {
            trimmedArray.put(currentArray.get(index))
        }
        root.put(key, trimmedArray)
        preferences[cardArchiveKey] = root.toString()
    }

    private fun touchLocalBundleUpdatedAt(preferences: androidx.datastore.preferences.core.MutablePreferences) {
        // Instant.toString gives ISO-8601 UTC text, the same form export puts in updated_at.
        preferences[localBundleUpdatedAtKey] = Instant.now().toString()
    }
}
