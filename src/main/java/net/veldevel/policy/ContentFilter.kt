package net.veldevel.policy

/**
 * 콘텐츠 필터 종류. [key]는 필터 식별 키입니다.
 */
enum class ContentFilter(val key: String) {
    ADS("ads"),
    TRACKERS("trackers"),
    ADULT("adult"),
    MALWARE("malware"),
    PHISHING("phishing"),
    SOCIAL("social"),
    GAMBLING("gambling"),
    SAFE_SEARCH("safe_search");
}
