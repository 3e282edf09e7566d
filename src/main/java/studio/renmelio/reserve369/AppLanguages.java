/*
 * Gives fixed UI strings for a language code and falls back to English for any code it does not
 * list. words returns a new three-element array in the order of the English default (sign-in
 * confirmation, unlock prompt, cancel label). reminder returns one sentence about remaining backup
 * codes and backup freshness.
 */
package studio.renmelio.reserve369;

final class AppLanguages {
    /**
     * No instances; only the static lookups are used.
     */
    private AppLanguages() { }

    /**
     * Every case fills the same three slots in the same order, so callers can index 0, 1 and 2
     * without checking the language; a new array is built on each call, so a caller may change it
     * without affecting later calls.
     */
    static String[] words(String code) {
        // Null maps to en, which has no case and lands on the English default; matching is exact
        // and case-sensitive, so EN or pt-BR also get English.
        switch (code == null ? "en" : code) {
            case "de": return new String[] { "Anmeldemethode bestätigen", "Tresor entsperren", "Abbrechen" };
            case "es": return new String[] { "Confirmar el método de acceso", "Abrir la bóveda", "Cancelar" };
            case "fr": return new String[] { "Confirmer le mode d’accès", "Ouvrir le coffre", "Annuler" };
            case "he": return new String[] { "אישור שיטת הכניסה", "פתיחת הכספת", "ביטול" };
            case "hi": return new String[] { "साइन इन के तरीके की पुष्टि करें", "अपनी तिजोरी का लॉक खोलें", "रद्द करें" };
            case "id": return new String[] { "Konfirmasi metode masuk", "Buka brankas Anda", "Batal" };
            case "it": return new String[] { "Conferma il metodo di accesso", "Sblocca la tua cassaforte", "Annulla" };
            case "ja": return new String[] { "ログイン方法を確認", "保管庫のロックを解除", "キャンセル" };
            case "ko": return new String[] { "로그인 방법 확인", "보관함 잠금 해제", "취소" };
            case "pl": return new String[] { "Potwierdź metodę logowania", "Odblokuj swój sejf", "Anuluj" };
            case "pt": return new String[] { "Confirmar método de acesso", "Desbloqueie seu cofre", "Cancelar" };
            case "ru": return new String[] { "Подтвердите способ входа", "Откройте хранилище", "Отмена" };
            case "th": return new String[] { "ยืนยันวิธีเข้าสู่ระบบ", "ปลดล็อกตู้นิรภัยของคุณ", "ยกเลิก" };
            case "tr": return new String[] { "Giriş yöntemini onaylayın", "Kasanızın kilidini açın", "İptal" };
            case "uk": return new String[] { "Підтвердьте спосіб входу", "Відкрийте сховище", "Скасувати" };
            case "vi": return new String[] { "Xác nhận phương thức đăng nhập", "Mở khóa kho bảo mật", "Hủy" };
            case "zh": return new String[] { "确认登录方式", "解锁您的保险库", "取消" };
            // Catch-all for en, null and every unlisted code.
            default: return new String[] { "Confirm sign-in method", "Unlock your vault", "Cancel" };
        }
    }

    /**
     * Same language set and fallback as words, but returns one sentence; a new language needs a
     * case in both switches to keep them aligned.
     */
    static String reminder(String code) {
        switch (code == null ? "en" : code) {
            case "de": return "Prüfen Sie Ihre Reserve-Codes und die Aktualität der Sicherung.";
            case "es": return "Revisa tus códigos de respaldo y la fecha de la copia.";
            case "fr": return "Vérifiez vos codes de secours et la date de votre sauvegarde.";
            case "he": return "בדקו את קודי הגיבוי ואת עדכניות העותק.";
            case "hi": return "अपने बचे हुए बैकअप कोड और बैकअप कितना नया है, यह जाँचें।";
            case "id": return "Periksa sisa kode cadangan dan pastikan cadangan Anda masih mutakhir.";
            case "it": return "Controlla i codici di backup rimanenti e verifica che il backup sia aggiornato.";
            case "ja": return "残りのバックアップコードと、バックアップが最新かどうかを確認してください。";
            case "ko": return "남은 백업 코드와 백업이 최신 상태인지 확인하세요.";
            case "pl": return "Sprawdź pozostałe kody zapasowe i aktualność kopii zapasowej.";
            case "pt": return "Confira os códigos de backup restantes e se o backup está atualizado.";
            case "ru": return "Проверьте запас резервных кодов и свежесть копии.";
            case "th": return "ตรวจสอบรหัสสำรองที่เหลือและความเป็นปัจจุบันของข้อมูลสำรอง";
            case "tr": return "Kalan yedek kodlarınızı ve yedeğinizin güncelliğini kontrol edin.";
            case "uk": return "Перевірте запас резервних кодів і свіжість копії.";
            case "vi": return "Kiểm tra số mã dự phòng còn lại và mức độ cập nhật của bản sao lưu.";
            case "zh": return "请检查剩余备用码数量及备份是否为最新。";
            // Returned for en, null and any code without its own case, such as a region-tagged
            // one.
            default: return "Check your remaining backup codes and backup freshness.";
        }
    }
}
