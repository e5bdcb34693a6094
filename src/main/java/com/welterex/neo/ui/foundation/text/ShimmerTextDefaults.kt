package com.welterex.neo.ui.foundation.text

/** 쉬머 텍스트 기본값. */
internal object ShimmerTextDefaults {
  /** 그라디언트 band 폭(px). */
  const val BandWidthPx = 240f

  /** 라벨 글자 기본 알파. */
  const val DimAlpha = 0.35f

  /** 라벨 피크 알파 — 거의 불투명. */
  const val HighlightAlpha = 0.95f

  /** accent 펄스 최소 알파. */
  const val PulseMinAlpha = 0.5f
}
