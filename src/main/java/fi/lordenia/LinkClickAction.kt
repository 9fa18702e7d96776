package fi.lordenia

internal class LinkClickAction(
    private val link: MainActivity.AppLink,
    private val activity: MainActivity
): () -> Unit {

    override fun invoke() {
        when {
            link.url == "app://ns-status" -> activity.showNsStatus()
            link.url == "app://domain-check" -> activity.showDomainCheck()
            link.url == "app://gemini-chat" -> activity.showAiChat("Google Gemini", "gemini_chat")
            link.url == "app://chatgpt-chat" -> activity.showAiChat("ChatGPT", "openai_chat")
            link.url == "app://ollama-chat" -> activity.showAiChat("Ollama", "ollama_chat")
            link.url == "app://meshtastic" -> activity.showMeshtastic()
            link.url == "app://meshcore" -> activity.showMeshCore()
            // A link matches either by its id or by its URL, and both reach the native uptime
            // view.
            link.id == "uptime_kuma" || link.url == "https://uptime.example" -> activity.showNativeUptime()

            else -> activity.openUrl(link.url)
        }
    }
}
