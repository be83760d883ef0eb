package party.morino.mpm.api.domain.downloader

/** A downloader of plug-ins; the caller's subclasses give it their own calls. */
interface PluginDownloader
