package cl.teldarix.erp.velnevex

/**
 * Editing tools of the layout editor.
 */
enum class ZoneEditorTool { SELECT, WALL, STAIRS, ZONE, DECOR, ERASER }
