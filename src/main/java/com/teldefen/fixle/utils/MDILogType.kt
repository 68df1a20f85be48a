package com.teldefen.fixle.utils

// ── 终端日志 ────────────────────────────────────

enum class MDILogType { SYSTEM, COMMAND, TRACKING, ERROR }
