/*
 * Acts as the screen-facing layer over MemoryStore and AiAssistant: store streams are turned into
 * StateFlows that the UI reads, and UI actions are passed on to the store or the assistant. Each
 * AI call reads the current aiSettings value when it runs, so results follow whatever settings the
 * StateFlow holds at that moment. Most write actions come in pairs: a plain version that launches
 * in viewModelScope and returns at once, and a suspend "Now" version that finishes only when the
 * store call does. Every write that saves a card first passes its image through
 * ImageAssetResolver.ensureManagedAsset and saves the result. The init block starts the startup
 * maintenance as soon as the ViewModel is created.
 */
package com.galravia.memflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galravia.memflow.ai.AiAssistant
import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ai.AiConversationResult
import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.ImageAssetResolver
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.data.ReviewAction
import com.galravia.memflow.ui.theme.ThemeMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.json.JSONException

class MemFlowViewModel(
    application: Application,
    private val store: MemoryStore,
    private val aiAssistant: AiAssistant,
) : AndroidViewModel(application) {
    /**
     * With WhileSubscribed(5_000), the store flow stays collected for five seconds after the last
     * collector leaves, so a brief gap such as a configuration change does not restart it. Until
     * the store first emits, readers see the initial value, here an empty list; the flows below
     * follow the same pattern with their own defaults.
     */
    val cards: StateFlow<List<MemoryCard>> = store.observeCards().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )
    val trashCards: StateFlow<List<MemoryCard>> = store.observeTrashCards().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    val folders: StateFlow<List<String>> = store.observeFolders().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    /**
     * The AI methods below read this value directly, so a call made before the store has emitted
     * uses the defaults from AiSettings().
     */
    val aiSettings: StateFlow<AiSettings> = store.observeAiSettings().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AiSettings(),
    )

    val themeMode: StateFlow<ThemeMode> = store.observeThemeMode().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ThemeMode.SYSTEM,
    )
    val showAiFab: StateFlow<Boolean> = store.observeShowAiFab().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        true,
    )

    val driveSyncEnabled: StateFlow<Boolean> = store.observeDriveSyncEnabled().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false,
    )

    val driveLastSyncAt: StateFlow<String?> = store.observeDriveLastSyncAt().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null,
    )

    val localBundleUpdatedAt: StateFlow<String?> = store.observeLocalBundleUpdatedAt().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null,
    )
    val driveInitialUploadDone: StateFlow<Boolean> = store.observeDriveInitialUploadDone().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false,
    )
    val libraryGuideSeen: StateFlow<Boolean> = store.observeLibraryGuideSeen().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false,
    )
    val feedSession: StateFlow<FeedSessionState?> = store.observeFeedSession().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null,
    )

    init {
        // Startup maintenance: clean the trash, repair stored data and seed initial content.
        viewModelScope.launch {
            // These steps run one after another in a single coroutine, so each starts only after
            // the previous call returns, and an exception in one skips all later steps.
            store.purgeExpiredTrash()
            store.repairCorruptedFoldersIfNeeded()
            store.repairCorruptedSeedDataIfNeeded()
            store.seedDemoCardsIfNeeded()
            store.ensureExamReviewPackImported()
            store.ensureCardCreatorsAssigned()
        }
    }

    /**
     * Exceptions from the assistant reach the caller unchanged here; only testAiConnection turns
     * them into a Result.
     */
    suspend fun generateDraft(rawInput: String, imageUri: String): AiCardDraft = aiAssistant
        .generate(rawInput = rawInput, imageUri = imageUri, settings = aiSettings.value)

    suspend fun ocrImage(imageDataUrl: String): String = aiAssistant
        .ocrImage(imageDataUrl = imageDataUrl, settings = aiSettings.value)

    /**
     * Uses the settings passed in rather than the saved aiSettings, so settings can be tested
     * before they are saved; a failure comes back as Result.failure instead of being thrown.
     */
    suspend fun testAiConnection(settings: AiSettings): Result<String> = runCatching {
        aiAssistant.testConnection(settings)
    }

    suspend fun converseToDraft(
        userMessage: String,
        rawInput: String,
        imageUri: String,
        currentDraft: AiCardDraft,
        history: List<AiConversationMessage>,
    ): AiConversationResult = aiAssistant.converseToDraft(
        userMessage = userMessage,
        rawInput = rawInput,
        imageUri = imageUri,
        currentDraft = currentDraft,
        history = history,
        settings = aiSettings.value,
    )

    suspend fun chatWithCard(
        userMessage: String,
        currentCard: MemoryCard?,
        history: List<AiConversationMessage>,
    ): String = aiAssistant.chat(
        userMessage = userMessage,
        currentCard = currentCard,
        history = history,
        settings = aiSettings.value,
    )

    /**
     * A null card passes a null id to the store, so chat history can be loaded without a card.
     */
    suspend fun loadChatHistory(card: MemoryCard?): List<AiConversationMessage> = store.loadChatHistory(card?.id)

    suspend fun saveChatHistory(card: MemoryCard?, history: List<AiConversationMessage>) {
        store.saveChatHistory(card?.id, history)
    }

    /**
     * Returns whatever the resolver returns, which may be null, and saves no card.
     */
    suspend fun importImage(imageUri: String): String? = ImageAssetResolver.ensureManagedAsset(getApplication(), imageUri)

    /**
     * An empty folder means the folder is inferred from the draft, and createdBy is trimmed before
     * it is stored.
     */
    suspend fun addCard(draft: AiCardDraft, rawInput: String, imageUri: String, folder: String = "", createdBy: String = "") {
        val preparedImage = ImageAssetResolver.ensureManagedAsset(getApplication(), imageUri)
        store.upsertCard(buildCardFromDraft(draft, rawInput, preparedImage, folder, createdBy))
    }

    /**
     * Saving through this path marks the write as an update, so the old version is archived.
     */
    suspend fun updateCard(card: MemoryCard) {
        // Only imageUri is replaced; every other field is saved exactly as the caller passed it.
        val preparedImage = ImageAssetResolver.ensureManagedAsset(getApplication(), card.imageUri)
        store.upsertCard(
            card.copy(
            imageUri = preparedImage,
            ),
            archivePrevious = true,
        )
    }

    /**
     * Unlike updateCard, this passes archivePrevious = false, so no old version is archived.
     */
    suspend fun updateCardMark(card: MemoryCard, marked: Boolean) {
        val preparedImage = ImageAssetResolver.ensureManagedAsset(getApplication(), card.imageUri)
        store.upsertCard(card.copy(imageUri = preparedImage, isMarked = marked), archivePrevious = false)
    }

    suspend fun applyDraftToCard(
        original: MemoryCard,
        draft: AiCardDraft,
        rawInput: String = original.sourceText,
        imageUri: String? = original.imageUri,
        folder: String = original.folder,
    ) {
        // A blank title, cue question or answer in the draft keeps the original value. Summary and
        // pitfall are always overwritten, even when blank. Mnemonic is always cleared. Tags are
        // joined with " · ", so ["a", "b"] becomes "a · b".
        val preparedImage = ImageAssetResolver.ensureManagedAsset(getApplication(), imageUri)
        // The folder is inferred only when it is blank, using the draft tags and the title that is
        // actually kept. For example, a blank folder, tags ["", "Biology"] and a blank draft title
        // give the folder "Biology" and keep the original title.
        store.upsertCard(
            original.copy(
            title = draft.title.ifBlank { original.title },
            cueQuestion = draft.cueQuestion.ifBlank { original.cueQuestion },
            answer = draft.answer.ifBlank { original.answer },
            summary = draft.summary,
            mnemonic = "",
            pitfall = draft.pitfall,
            sourceText = rawInput,
            imageUri = preparedImage,
            tags = draft.tags.joinToString(" · "),
            folder = folder.ifBlank { inferFolderName(draft.tags, draft.title.ifBlank { original.title }) },
        ),
            archivePrevious = true,
        )
    }

    /**
     * Returns before the folder exists; a caller that must act after the change, such as opening
     * the new folder, should await createFolderNow instead.
     */
    fun createFolder(name: String) {
        viewModelScope.launch {
            store.createFolder(name)
        }
    }

    suspend fun createFolderNow(name: String) {
        store.createFolder(name)
    }

    fun renameFolder(oldName: String, newName: String) {
        viewModelScope.launch {
            store.renameFolder(oldName, newName)
        }
    }

    suspend fun renameFolderNow(oldName: String, newName: String) {
        store.renameFolder(oldName, newName)
    }

    fun deleteFolder(name: String) {
        viewModelScope.launch {
            store.deleteFolder(name)
        }
    }

    suspend fun deleteFolderNow(name: String) {
        store.deleteFolder(name)
    }

    /**
     * There is no fire-and-forget form; the caller waits until the cards have moved and the folder
     * is gone.
     */
    suspend fun deleteFolderMovingCardsToFolderNow(name: String, targetFolder: String) {
        store.deleteFolderMovingCardsToFolder(name, targetFolder)
    }

    suspend fun deleteFolderMovingCardsToTrashNow(name: String) {
        store.deleteFolderMovingCardsToTrash(name)
    }

    fun moveCardToFolder(card: MemoryCard, folder: String) {
        viewModelScope.launch {
            store.moveCardToFolder(card.id, folder)
        }
    }

    suspend fun moveCardToFolderNow(card: MemoryCard, folder: String) {
        store.moveCardToFolder(card.id, folder)
    }

    /**
     * Calls moveCardToTrash, not permanentlyDeleteCard, so the card goes to the trash and remains
     * reachable through trashCards.
     */
    fun deleteCard(card: MemoryCard) {
        viewModelScope.launch {
            store.moveCardToTrash(card.id)
        }
    }

    suspend fun deleteCardNow(card: MemoryCard) {
        store.moveCardToTrash(card.id)
    }

    fun restoreCard(card: MemoryCard) {
        viewModelScope.launch {
            store.restoreCard(card.id)
        }
    }

    suspend fun restoreCardNow(card: MemoryCard) {
        store.restoreCard(card.id)
    }

    /**
     * This is the only card-removal path that calls permanentlyDeleteCard.
     */
    fun permanentlyDeleteCard(card: MemoryCard) {
        viewModelScope.launch {
            store.permanentlyDeleteCard(card.id)
        }
    }

    suspend fun permanentlyDeleteCardNow(card: MemoryCard) {
        store.permanentlyDeleteCard(card.id)
    }

    /**
     * Passes the whole card rather than its id, so the store receives the card's current fields
     * along with the action.
     */
    fun reviewCard(card: MemoryCard, action: ReviewAction) {
        viewModelScope.launch {
            store.reviewCard(card, action)
        }
    }

    /**
     * The aiSettings StateFlow changes only when the store's flow emits the saved value, not when
     * this call returns.
     */
    fun saveAiSettings(settings: AiSettings) {
        viewModelScope.launch {
            store.saveAiSettings(settings)
        }
    }

    fun saveThemeMode(themeMode: ThemeMode) {
        viewModelScope.launch {
            store.saveThemeMode(themeMode)
        }
    }

    fun saveShowAiFab(show: Boolean) {
        viewModelScope.launch {
            store.saveShowAiFab(show)
        }
    }

    fun saveDriveSyncEnabled(enabled: Boolean) {
        viewModelScope.launch {
            store.saveDriveSyncEnabled(enabled)
        }
    }

    /**
     * A null timestamp is passed to the store as it is, just like a real one.
     */
    fun saveDriveLastSyncAt(timestamp: String?) {
        viewModelScope.launch {
            store.saveDriveLastSyncAt(timestamp)
        }
    }

    fun saveLibraryGuideSeen(seen: Boolean) {
        viewModelScope.launch {
            store.saveLibraryGuideSeen(seen)
        }
    }

    fun saveFeedSession(session: FeedSessionState) {
        viewModelScope.launch {
            store.saveFeedSession(session)
        }
    }

    fun saveDriveInitialUploadDone(done: Boolean) {
        viewModelScope.launch {
            store.saveDriveInitialUploadDone(done)
        }
    }

    @Throws(JSONException::class)
    suspend fun exportDriveBundleJson(): String = store.exportDriveBundleJson()

    /**
     * Returns the store's String? result unchanged.
     */
    @Throws(JSONException::class)
    suspend fun importDriveBundleJson(rawJson: String): String? = store.importDriveBundleJson(rawJson)

    suspend fun getLocalBundleUpdatedAt(): String? = store.getLocalBundleUpdatedAt()

    private fun buildCardFromDraft(
        draft: AiCardDraft,
        rawInput: String,
        imageUri: String?,
        folder: String,
        createdBy: String,
    ): MemoryCard {
        // The normalized title is also used for folder inference, so a blank draft title with no
        // usable tags gets its folder from the first six characters of the fallback title.
        val normalizedTitle = draft.title.ifBlank { "未命名卡片" }
        // A blank answer falls back to rawInput, so the new card keeps the source text as its
        // answer.
        return MemoryCard(
            title = normalizedTitle,
            cueQuestion = draft.cueQuestion.ifBlank { "这个知识点最核心的内容是什么？" },
            answer = draft.answer.ifBlank { rawInput },
            summary = draft.summary,
            mnemonic = "",
            pitfall = draft.pitfall,
            sourceText = rawInput,
            imageUri = imageUri,
            tags = draft.tags.joinToString(" · "),
            createdBy = createdBy.trim(),
            folder = folder.ifBlank { inferFolderName(draft.tags, normalizedTitle) },
        )
    }

    /**
     * Takes the first tag that is not blank, keeping it untrimmed, so " Chem" stays with its
     * space; with no such tag it uses the first six UTF-16 chars of the title. For example, tags
     * ["", " "] and the title "Photosynthesis" give "Photos", and a blank title gives the fixed
     * fallback label.
     */
    private fun inferFolderName(tags: List<String>, title: String): String = tags.firstOrNull { it.isNotBlank() }
        ?: title.take(6).ifBlank { "未分类" }

    companion object {
        /**
         * Returns a MemFlowViewModel no matter which modelClass is requested, and every instance
         * it makes shares the same store and aiAssistant objects.
         */
        fun provideFactory(
            application: Application,
            store: MemoryStore,
            aiAssistant: AiAssistant,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MemFlowViewModel(application, store, aiAssistant) as T
        }
    }
}
