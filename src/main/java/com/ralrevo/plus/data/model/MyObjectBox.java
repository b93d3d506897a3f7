/*
 * Builds the ObjectBox schema for all thirteen entities and returns a store builder that already
 * knows each of them. builder() first calls getModel(). getModel() runs one buildEntity method per
 * entity against a shared ModelBuilder and serializes the result to bytes. builder() then
 * registers each entity's EntityInfo singleton, so the store can map Java objects to that schema.
 * Every entity, property and index has a small numeric id plus a long uid, and the last-used ids
 * recorded at the top of getModel() must match the highest ids declared below. No relations are
 * declared; entities point at each other only through plain long fields such as contactId.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

/** 
 * ObjectBox 存储构建器
 */
public class MyObjectBox {

    /**
     * Returns an unopened builder: the caller still adds platform settings and calls build() to
     * open the store. The thirteen registrations below pair one to one with the thirteen
     * buildEntity calls in getModel(), so a new entity needs a line in both places.
     */
    public static BoxStoreBuilder builder() {
        // getModel() runs again on every call to builder(), so each returned builder carries its
        // own freshly built copy of the model bytes.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // Each __INSTANCE is that entity's EntityInfo, supplying property metadata, the id getter
        // and the cursor factory used for reads and writes; NoteCategoryObx_ is one such class.
        builder.entity(ActivationInfoObx_.__INSTANCE);
        builder.entity(CategoryObx_.__INSTANCE);
        builder.entity(ContactObx_.__INSTANCE);
        builder.entity(FollowUpCommentObx_.__INSTANCE);
        builder.entity(FollowUpObx_.__INSTANCE);
        builder.entity(NoteCategoryObx_.__INSTANCE);
        builder.entity(NoteContactObx_.__INSTANCE);
        builder.entity(NoteFollowUpCommentObx_.__INSTANCE);
        builder.entity(NoteFollowUpObx_.__INSTANCE);
        builder.entity(NoteObx_.__INSTANCE);
        builder.entity(NoteReminderObx_.__INSTANCE);
        builder.entity(RelationshipObx_.__INSTANCE);
        builder.entity(ReminderObx_.__INSTANCE);
        return builder;
    }

    /**
     * Works in three steps on one ModelBuilder: record the last ids handed out, describe each
     * entity, then build() the binary model that BoxStoreBuilder takes in its constructor.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Entity ids run from 1 to 13 with no gaps, and this pair repeats exactly the id and uid
        // given to FollowUpCommentObx below. A new entity takes id 14 with a fresh uid, and this
        // line must be raised to that same pair.
        modelBuilder.lastEntityId(13, 3789474005731154309L);
        // Index ids are counted apart from property ids. This pair repeats the index on
        // FollowUpCommentObx.followUpId, the highest one used. Fifteen indexes are declared, yet
        // ids 6 to 9 appear on none of them, so the counter is not a count of indexes.
        modelBuilder.lastIndexId(19, 5172745131820700815L);
        // Zero means no ToOne or ToMany relation is declared. Links such as FollowUpObx.contactId
        // or NoteContactObx.noteId are ordinary long values, and ObjectBox neither checks that
        // they point at an existing object nor removes them when that object is deleted.
        modelBuilder.lastRelationId(0, 0L);
        // The call order only sets the order in which entities appear in the model; each entity is
        // identified by its own id and uid, not by its position.
        buildEntityActivationInfoObx(modelBuilder);
        buildEntityCategoryObx(modelBuilder);
        buildEntityContactObx(modelBuilder);
        buildEntityFollowUpCommentObx(modelBuilder);
        buildEntityFollowUpObx(modelBuilder);
        buildEntityNoteCategoryObx(modelBuilder);
        buildEntityNoteContactObx(modelBuilder);
        buildEntityNoteFollowUpCommentObx(modelBuilder);
        buildEntityNoteFollowUpObx(modelBuilder);
        buildEntityNoteObx(modelBuilder);
        buildEntityNoteReminderObx(modelBuilder);
        buildEntityRelationshipObx(modelBuilder);
        buildEntityReminderObx(modelBuilder);
        // The resulting bytes are the full schema handed to BoxStoreBuilder; anything added to
        // modelBuilder after this call would not reach the store.
        return modelBuilder.build();
    }

    /**
     * Property ids in ActivationInfoObx are not in declaration order: expireAtMillis (12) and
     * lastSeenTime (13) come before activateTime (7). Stored values are matched by id and uid, so
     * these calls can be reordered, but an existing id or uid must not change.
     */
    private static void buildEntityActivationInfoObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ActivationInfoObx");
        // lastPropertyId repeats the id and uid of the highest-numbered property, here
        // lastSeenTime with 13. Every entity in this file follows the same rule, so a new property
        // here would take id 14 and this value would move to it.
        entityBuilder.id(11, 5014856276797489660L).lastPropertyId(13, 6212386174045192431L);
        // The ID flag makes this long the object key. A value of 0 means the object is not stored
        // yet, and the cursor's put assigns a new key and writes it back, as
        // NoteCategoryObxCursor.put shows.
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 3404280329541102581L).flags(PropertyFlags.ID);
        entityBuilder.property("deviceId", PropertyType.String)
            .id(2, 1321682629246311420L);
        entityBuilder.property("activationCode", PropertyType.String)
            .id(3, 735454151501110143L);
        entityBuilder.property("isActivated", PropertyType.Bool)
            .id(4, 5752394878786737836L);
        entityBuilder.property("activationType", PropertyType.Int)
            .id(5, 305789236894964996L);
        entityBuilder.property("expireTime", PropertyType.String)
            .id(6, 7587270063332212963L);
        entityBuilder.property("expireAtMillis", PropertyType.Long)
            .id(12, 2629782575677680252L);
        entityBuilder.property("lastSeenTime", PropertyType.Long)
            .id(13, 6212386174045192431L);
        entityBuilder.property("activateTime", PropertyType.Long)
            .id(7, 938045860933468974L);
        entityBuilder.property("firstLaunchTime", PropertyType.Long)
            .id(8, 9155657996595243302L);
        entityBuilder.property("version", PropertyType.Int)
            .id(9, 5444601080775860700L);
        entityBuilder.property("createdAt", PropertyType.Long)
            .id(10, 4574166395294049286L);
        entityBuilder.property("updatedAt", PropertyType.Long)
            .id(11, 5078288357132626376L);
        entityBuilder.entityDone();
    }

    private static void buildEntityCategoryObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CategoryObx");
        entityBuilder.id(1, 2748815347524894825L).lastPropertyId(5, 1382665637704504217L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 1312404027467290406L).flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String)
            .id(2, 8431784038702548680L);
        entityBuilder.property("color", PropertyType.String)
            .id(3, 160463842509727455L);
        entityBuilder.property("icon", PropertyType.String)
            .id(4, 848715608012124952L);
        // sortOrder is the only indexed CategoryObx property (index 18), so filters on it use the
        // index while filters on name, color or icon scan every category.
        entityBuilder.property("sortOrder", PropertyType.Int)
            .id(5, 1382665637704504217L).flags(PropertyFlags.INDEXED).indexId(18, 435023401984193485L);
        entityBuilder.entityDone();
    }

    /**
     * ContactObx is the widest entity, with 24 properties and seven of the fifteen indexes in the
     * model.
     */
    private static void buildEntityContactObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ContactObx");
        entityBuilder.id(2, 2142353894166948251L).lastPropertyId(24, 7972894548396652025L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 6624174692914433238L).flags(PropertyFlags.ID);
        // INDEX_HASH indexes a hash of the string rather than the string itself, so it speeds up
        // exact-match lookups on name but gives no help for prefix, contains or range conditions.
        entityBuilder.property("name", PropertyType.String)
            .id(2, 8186583246352872574L).flags(PropertyFlags.INDEX_HASH)
            .indexId(13, 8006983504926405050L);
        entityBuilder.property("phone", PropertyType.String)
            .id(3, 1353428837126246935L);
        // phoneLabels holds the highest id, 24, although it is declared fourth, and this id is the
        // one repeated by lastPropertyId above.
        entityBuilder.property("phoneLabels", PropertyType.String)
            .id(24, 7972894548396652025L);
        entityBuilder.property("systemContactId", PropertyType.String)
            .id(4, 2912014675675509705L);
        entityBuilder.property("email", PropertyType.String)
            .id(5, 2366663803074899230L);
        entityBuilder.property("company", PropertyType.String)
            .id(6, 4723730299047124763L);
        entityBuilder.property("position", PropertyType.String)
            .id(7, 1963457035272360627L);
        entityBuilder.property("address", PropertyType.String)
            .id(8, 6215858394395631576L);
        entityBuilder.property("birthday", PropertyType.String)
            .id(9, 417625849103030641L);
        entityBuilder.property("birthdayReminderEnabled", PropertyType.Bool)
            .id(22, 6200221711056959343L);
        entityBuilder.property("birthdayIsLunar", PropertyType.Bool)
            .id(23, 2163009597219503364L);
        entityBuilder.property("birthdayReminderTime", PropertyType.String)
            .id(10, 2810878249024727846L);
        entityBuilder.property("birthdayAdvanceDays", PropertyType.Int)
            .id(11, 1707528980567767184L);
        // NON_PRIMITIVE_TYPE marks a boxed Long field, so categoryId may be null and is then
        // stored as absent rather than as 0. The INDEXED flag also lets lookups of contacts by
        // category avoid a full scan.
        entityBuilder.property("categoryId", PropertyType.Long)
            .id(12, 4045252433809298497L).flags(PropertyFlags.INDEXED | PropertyFlags.NON_PRIMITIVE_TYPE)
            .indexId(14, 7129537032764249056L);
        // avatarPath gets the same hash index as name, which serves only equality lookups on the
        // whole path string.
        entityBuilder.property("avatarPath", PropertyType.String)
            .id(13, 7571974946958891280L).flags(PropertyFlags.INDEX_HASH)
            .indexId(1, 6379939336639309847L);
        entityBuilder.property("remark", PropertyType.String)
            .id(14, 8657774842850798349L);
        entityBuilder.property("createdAt", PropertyType.Long)
            .id(15, 7049696455903946179L).flags(PropertyFlags.INDEXED)
            .indexId(15, 354769070217165514L);
        entityBuilder.property("updatedAt", PropertyType.Long)
            .id(16, 1827180831897120226L);
        // lastCallDate and lastFollowDate are primitive longs, so an unset value is stored as 0,
        // never null, and both are indexed for date filters.
        entityBuilder.property("lastCallDate", PropertyType.Long)
            .id(17, 15845664912930595L).flags(PropertyFlags.INDEXED)
            .indexId(2, 6794374881228421629L);
        entityBuilder.property("lastFollowDate", PropertyType.Long)
            .id(18, 2394659621814386878L).flags(PropertyFlags.INDEXED)
            .indexId(3, 349866167815605410L);
        entityBuilder.property("latestFollowUp", PropertyType.String)
            .id(19, 3210199987611197411L);
        // latestFollowUpDate differs from lastFollowDate above: it is boxed, so it may be null,
        // and it has no index, so filters on it scan every contact.
        entityBuilder.property("latestFollowUpDate", PropertyType.Long)
            .id(20, 3510094063286707609L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        // The index on isFavorite lets a favorites-only query use the index instead of reading
        // every contact.
        entityBuilder.property("isFavorite", PropertyType.Bool)
            .id(21, 1614956961068349354L).flags(PropertyFlags.INDEXED)
            .indexId(16, 6768549130463026535L);
        entityBuilder.entityDone();
    }

    private static void buildEntityFollowUpCommentObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FollowUpCommentObx");
        // Entity id 13 is the highest in the model, and this id and uid are the pair recorded by
        // lastEntityId in getModel().
        entityBuilder.id(13, 3789474005731154309L).lastPropertyId(4, 5559684053420035147L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 4690910097266562588L).flags(PropertyFlags.ID);
        // This is index 19, the value recorded by lastIndexId. It lets comments be fetched by
        // followUpId without a full scan.
        entityBuilder.property("followUpId", PropertyType.Long)
            .id(2, 6652083640570606676L).flags(PropertyFlags.INDEXED)
            .indexId(19, 5172745131820700815L);
        entityBuilder.property("content", PropertyType.String)
            .id(3, 3230489526538609132L);
        entityBuilder.property("createdAt", PropertyType.Long)
            .id(4, 5559684053420035147L);
        entityBuilder.entityDone();
    }

    private static void buildEntityFollowUpObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FollowUpObx");
        // lastPropertyId 19 matches reminderIntervalUnit below, which is declared tenth but
        // carries the highest id.
        entityBuilder.id(3, 2312234085927568503L).lastPropertyId(19, 5568951886255786887L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 1264767224622745593L).flags(PropertyFlags.ID);
        entityBuilder.property("contactId", PropertyType.Long)
            .id(2, 6027674804134845019L).flags(PropertyFlags.INDEXED)
            .indexId(4, 2559430873348007502L);
        entityBuilder.property("systemContactId", PropertyType.String)
            .id(3, 1068007832821656496L);
        entityBuilder.property("content", PropertyType.String)
            .id(4, 3155413793144496049L);
        // FollowUpObx has two indexes, contactId and followDate, so per-contact and by-date
        // queries on follow-ups use an index.
        entityBuilder.property("followDate", PropertyType.Long)
            .id(5, 8703102114068804264L).flags(PropertyFlags.INDEXED)
            .indexId(5, 690072736019619194L);
        // reminderDate, reminderInterval and the reminderWeekDay, MonthDay and Year fields are
        // boxed and may be null. reminderType, isReminded and isActiveReminder are primitives, so
        // when unset they hold 0 or false.
        entityBuilder.property("reminderDate", PropertyType.Long)
            .id(6, 2853278258500981925L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("isReminded", PropertyType.Bool)
            .id(7, 3092207755276781881L);
        entityBuilder.property("reminderType", PropertyType.Int)
            .id(8, 7608893228221161293L);
        entityBuilder.property("reminderInterval", PropertyType.Long)
            .id(9, 8071282676508923184L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        // The string reminderIntervalUnit is paired with the numeric reminderInterval above; the
        // two are separate properties, so nothing in the schema keeps them consistent.
        entityBuilder.property("reminderIntervalUnit", PropertyType.String)
            .id(19, 5568951886255786887L);
        entityBuilder.property("reminderWeekDay", PropertyType.Int)
            .id(10, 4334108967742402025L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        // This entity keeps both a single nullable reminderWeekDay and a string reminderWeekDays,
        // and the same pair for month days. NoteFollowUpObx and NoteReminderObx keep only the
        // string forms.
        entityBuilder.property("reminderWeekDays", PropertyType.String)
            .id(11, 6217726081901819790L);
        entityBuilder.property("reminderMonthDay", PropertyType.Int)
            .id(12, 3693196012822344784L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderMonthDays", PropertyType.String)
            .id(13, 5205451564095174527L);
        entityBuilder.property("reminderYearMonth", PropertyType.Int)
            .id(16, 8833281363969581198L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearDay", PropertyType.Int)
            .id(17, 2280164611110894513L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearStartYear", PropertyType.Int)
            .id(18, 6766298790918065006L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderTime", PropertyType.String)
            .id(14, 4336734805607752483L);
        entityBuilder.property("isActiveReminder", PropertyType.Bool)
            .id(15, 4863924862512741964L);
        entityBuilder.entityDone();
    }

    private static void buildEntityNoteCategoryObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteCategoryObx");
        // Entity id 10 and property ids 1 to 3 are the same numbers NoteCategoryObx_ uses in
        // __ENTITY_ID and in its Property objects, so changing one side without the other breaks
        // the mapping.
        entityBuilder.id(10, 8379556684377200045L).lastPropertyId(3, 8938636059655069730L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 3074451026037251042L).flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String)
            .id(2, 3183189198632081341L);
        entityBuilder.property("color", PropertyType.String)
            .id(3, 8938636059655069730L);
        entityBuilder.entityDone();
    }

    private static void buildEntityNoteContactObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteContactObx");
        entityBuilder.id(4, 1090798778631809191L).lastPropertyId(5, 6847476390417231428L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 7560806593796293423L).flags(PropertyFlags.ID);
        // noteId and contactId are plain, unindexed longs. NoteContactObxCursor.put always writes
        // them, even when 0, and queries on either one scan every NoteContactObx row.
        entityBuilder.property("noteId", PropertyType.Long)
            .id(2, 2468506463926631520L);
        entityBuilder.property("contactId", PropertyType.Long)
            .id(3, 5985318297835037624L);
        entityBuilder.property("remark", PropertyType.String)
            .id(4, 5160010495550534219L);
        entityBuilder.property("createdAt", PropertyType.Long)
            .id(5, 6847476390417231428L);
        entityBuilder.entityDone();
    }

    private static void buildEntityNoteFollowUpCommentObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteFollowUpCommentObx");
        entityBuilder.id(12, 7136725569639876267L).lastPropertyId(4, 5110787641177573174L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 8830718528902422256L).flags(PropertyFlags.ID);
        // Same fields as FollowUpCommentObx, but a separate entity with its own ids, so its rows
        // are stored and queried apart from FollowUpCommentObx. Its followUpId index is id 17.
        entityBuilder.property("followUpId", PropertyType.Long)
            .id(2, 7967586840439735948L).flags(PropertyFlags.INDEXED)
            .indexId(17, 2659362342082138836L);
        entityBuilder.property("content", PropertyType.String)
            .id(3, 1904711703304729010L);
        entityBuilder.property("createdAt", PropertyType.Long)
            .id(4, 5110787641177573174L);
        entityBuilder.entityDone();
    }

    private static void buildEntityNoteFollowUpObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteFollowUpObx");
        // Property id 15 is used by no property in this entity while lastPropertyId is 17, so the
        // next new property takes 18, not 15.
        entityBuilder.id(5, 584261457458382284L).lastPropertyId(17, 4787341275813722241L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 156907957986200201L).flags(PropertyFlags.ID);
        entityBuilder.property("noteId", PropertyType.Long)
            .id(2, 7778761920070459525L);
        entityBuilder.property("content", PropertyType.String)
            .id(3, 8204671397943564348L);
        // Unlike FollowUpObx.followDate, this followDate has no index, so date filters on note
        // follow-ups scan the whole entity.
        entityBuilder.property("followDate", PropertyType.Long)
            .id(4, 1139743250466069934L);
        entityBuilder.property("reminderDate", PropertyType.Long)
            .id(5, 4453987645974520492L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("isReminded", PropertyType.Bool)
            .id(6, 1284112180879509836L);
        entityBuilder.property("reminderType", PropertyType.Int)
            .id(7, 8673880003511383002L);
        entityBuilder.property("reminderInterval", PropertyType.Long)
            .id(8, 9211791702744440082L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderIntervalUnit", PropertyType.String)
            .id(17, 4787341275813722241L);
        entityBuilder.property("reminderWeekDays", PropertyType.String)
            .id(9, 5538002082732207616L);
        entityBuilder.property("reminderMonthDays", PropertyType.String)
            .id(10, 2823161873893637371L);
        entityBuilder.property("reminderYearMonth", PropertyType.Int)
            .id(11, 4576624451870304797L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearDay", PropertyType.Int)
            .id(12, 4141534692591717432L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearStartYear", PropertyType.Int)
            .id(16, 3498066844807135934L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderTime", PropertyType.String)
            .id(13, 8162195022087857076L);
        entityBuilder.property("isActiveReminder", PropertyType.Bool)
            .id(14, 5514084691711359865L);
        entityBuilder.entityDone();
    }

    private static void buildEntityNoteObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteObx");
        // lastPropertyId 13 matches latestRemarkDate. remark, declared seventh, carries id 10.
        entityBuilder.id(6, 1049523845761924929L).lastPropertyId(13, 6776417301839790635L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 530858039863276263L).flags(PropertyFlags.ID);
        entityBuilder.property("title", PropertyType.String)
            .id(2, 4737570003441309982L);
        entityBuilder.property("content", PropertyType.String)
            .id(3, 2605943500509675039L);
        entityBuilder.property("createdAt", PropertyType.Long)
            .id(4, 5782978968874384835L);
        entityBuilder.property("updatedAt", PropertyType.Long)
            .id(5, 1443981496262207636L);
        entityBuilder.property("isPinned", PropertyType.Bool)
            .id(6, 4014363619411583880L);
        entityBuilder.property("remark", PropertyType.String)
            .id(10, 279274796904549179L);
        // The three reminderYear fields are nullable ints stored on the note itself, separate from
        // the NoteReminderObx entity, which has fields of the same names.
        entityBuilder.property("reminderYearMonth", PropertyType.Int)
            .id(7, 1669734389736120552L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearDay", PropertyType.Int)
            .id(8, 6591415630447729174L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearStartYear", PropertyType.Int)
            .id(9, 2772568453029208762L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        // categoryId is nullable like ContactObx.categoryId, but here it has no index, so
        // filtering notes by category scans every note.
        entityBuilder.property("categoryId", PropertyType.Long)
            .id(11, 4901441841914368248L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("latestFollowUpDate", PropertyType.Long)
            .id(12, 1664780186006233107L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("latestRemarkDate", PropertyType.Long)
            .id(13, 6776417301839790635L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.entityDone();
    }

    private static void buildEntityNoteReminderObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("NoteReminderObx");
        // lastPropertyId 15 matches reminderIntervalUnit, which is declared seventh.
        entityBuilder.id(7, 6254925240803138713L).lastPropertyId(15, 5252326826318084583L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 8011804958409961997L).flags(PropertyFlags.ID);
        entityBuilder.property("noteId", PropertyType.Long)
            .id(2, 5197168997498966908L);
        // Here reminderDate is a primitive long, so it is always stored (0 when never set),
        // whereas the same-named fields in FollowUpObx and NoteFollowUpObx are nullable.
        entityBuilder.property("reminderDate", PropertyType.Long)
            .id(3, 2517129859333844357L);
        entityBuilder.property("isReminded", PropertyType.Bool)
            .id(4, 539750061988954076L);
        entityBuilder.property("reminderType", PropertyType.Int)
            .id(5, 3371276347812810879L);
        entityBuilder.property("reminderInterval", PropertyType.Long)
            .id(6, 8208895702611974633L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderIntervalUnit", PropertyType.String)
            .id(15, 5252326826318084583L);
        entityBuilder.property("reminderWeekDays", PropertyType.String)
            .id(7, 3326864465704022479L);
        entityBuilder.property("reminderMonthDays", PropertyType.String)
            .id(8, 8323929265879853839L);
        entityBuilder.property("reminderYearMonth", PropertyType.Int)
            .id(12, 6025632788341227879L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearDay", PropertyType.Int)
            .id(13, 902820347515355734L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderYearStartYear", PropertyType.Int)
            .id(14, 8452884919443358964L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("reminderTime", PropertyType.String)
            .id(9, 7235216258892018002L);
        entityBuilder.property("isActiveReminder", PropertyType.Bool)
            .id(10, 7402747307930097897L);
        entityBuilder.property("createdAt", PropertyType.Long)
            .id(11, 5351076030639483616L);
        entityBuilder.entityDone();
    }

    private static void buildEntityRelationshipObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("RelationshipObx");
        // lastPropertyId 5 matches description, the last property declared.
        entityBuilder.id(8, 4500358260428200132L).lastPropertyId(5, 5374514338087811778L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 2883399976569046565L).flags(PropertyFlags.ID);
        // contactId1 and contactId2 each have their own index (10 and 11). A query on either side
        // is indexed, but finding every relationship of one contact needs an OR over both
        // properties.
        entityBuilder.property("contactId1", PropertyType.Long)
            .id(2, 1150944071655635928L).flags(PropertyFlags.INDEXED)
            .indexId(10, 8728656351095066672L);
        entityBuilder.property("contactId2", PropertyType.Long)
            .id(3, 9011669053137085345L).flags(PropertyFlags.INDEXED)
            .indexId(11, 3411087299758674481L);
        entityBuilder.property("relationshipType", PropertyType.String)
            .id(4, 4691071188437792529L);
        entityBuilder.property("description", PropertyType.String)
            .id(5, 5374514338087811778L);
        entityBuilder.entityDone();
    }

    private static void buildEntityReminderObx(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ReminderObx");
        // lastPropertyId 7 matches isActive, the last property declared.
        entityBuilder.id(9, 3105518588614381729L).lastPropertyId(7, 6870828440064275401L);
        entityBuilder.property("id", PropertyType.Long)
            .id(1, 4097241839191740153L).flags(PropertyFlags.ID);
        // contactId has index 12 so reminders can be listed per contact. remindTime below is a
        // plain long with no index, so time-based filters scan every reminder.
        entityBuilder.property("contactId", PropertyType.Long)
            .id(2, 3469625106247514394L).flags(PropertyFlags.INDEXED)
            .indexId(12, 1325181771907016143L);
        entityBuilder.property("type", PropertyType.String)
            .id(3, 6081171825248523680L);
        entityBuilder.property("title", PropertyType.String)
            .id(4, 4106377295120362832L);
        entityBuilder.property("message", PropertyType.String)
            .id(5, 8463206471358273977L);
        entityBuilder.property("remindTime", PropertyType.Long)
            .id(6, 5388159403515287382L);
        entityBuilder.property("isActive", PropertyType.Bool)
            .id(7, 6870828440064275401L);
        entityBuilder.entityDone();
    }
}
